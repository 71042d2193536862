// Stand-in for the platform's ej.audio.AudioFormat: only the members this library uses.
package ej.audio;

/**
 * Describes an audio format by its encoding and its parameters.
 */
public abstract class AudioFormat {

    /**
     * @return the name of the encoding.
     */
    public abstract String getEncoding();

    /**
     * @return the parameters of the format.
     */
    public abstract int[] getParameters();
}
