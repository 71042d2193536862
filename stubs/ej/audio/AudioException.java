// Stand-in for the platform's ej.audio.AudioException: only the members this library uses.
package ej.audio;

/**
 * Thrown when audio data cannot be handled.
 */
public class AudioException extends Exception {

    /**
     * @param errorCode
     *            the error code.
     * @param message
     *            the detail message.
     */
    public AudioException(int errorCode, String message) {
        super(message);
    }
}
