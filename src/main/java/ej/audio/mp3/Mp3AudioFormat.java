package ej.audio.mp3;

import ej.audio.AudioException;
import ej.audio.AudioFormat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes the MP3 audio format.
 * 
 */
public class Mp3AudioFormat extends AudioFormat {

    private static final String ENCODING = "MP3";
    private final int sampleRateHZ;
    private final int numChannels;

    /**
     * Mp3AudioFormat constructor specifying sampleRate & numChannel.
     * 
     * @param sampleRateHZ
     * @param numChannels
     */
    public Mp3AudioFormat(int sampleRateHZ, int numChannels) {
        // Zero or negative values are rejected, so getParameters only ever reports a positive
        // sample rate and channel count.
        if (sampleRateHZ <= 0 || numChannels <= 0)
            throw new IllegalArgumentException();
        this.sampleRateHZ = sampleRateHZ;
        this.numChannels = numChannels;
    }

    /**
     * Parse a Mp3AudioFormat from an {@link InputStream}. This method will read
     * a piece of the stream to find an audio header in order to parse the
     * audio parameters (sample rate and number of channels).
     * 
     * @param inputStream
     *            audio
     * @return A parsed AudioFormat
     * @throws AudioException
     *             Header not found in the input stream.
     * @throws IOException
     *             Error during the parsing of the input stream.
     */
    public static Mp3AudioFormat getAudioFormatFromInputStream(InputStream inputStream)
            throws AudioException, IOException {
        // The stream is rewound after parsing, so it must support mark and reset, and decoding can
        // then start from the original position.
        Mp3Parser.Mp3Parameters parameters = Mp3Parser.getFormatParameters(inputStream);
        return new Mp3AudioFormat(parameters.sampleRateHz, parameters.numChannels);
    }

    @Override
    public String getEncoding() {
        return ENCODING;
    }

    @Override
    public int[] getParameters() {
        // Order is sample rate in Hz, then channel count; each call returns a new array.
        return new int[] { this.sampleRateHZ, this.numChannels };
    }

}
