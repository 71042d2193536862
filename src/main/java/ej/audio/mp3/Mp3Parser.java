package ej.audio.mp3;

import ej.audio.AudioException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser to find an audio header in a stream. This parser can read the
 * parameter of the first mp3 audio header found in a data stream.
 */
public class Mp3Parser {

	/**
	 * Immutable result holding the sample rate and channel count of the first header found.
	 */
	public static class Mp3Parameters {

		public final int sampleRateHz;
		public final int numChannels;

		/**
		 * Creates a new Mp3Parameter using all the fields of the class.
		 * 
		 * @param sampleRateHz
		 *                     the sample rate of the stream.
		 * @param numChannels
		 *                     the number of channels in this stream.
		 */
		public Mp3Parameters(int sampleRateHz, int numChannels) {
			this.sampleRateHz = sampleRateHz;
			this.numChannels = numChannels;
		}

		@Override
		public String toString() {
			return "Mp3Parameters[sampleRate=" + this.sampleRateHz + ", numChannels=" + this.numChannels + "]";
		}
	}

	// number of bytes of an audio header
	public static final int HEADER_SIZE = 4;

	/**
	 * Both the mark limit and the scan buffer size: only the first 8192 bytes are searched, and
	 * reading no more than that keeps the mark valid for reset.
	 */
	private static final int READ_LIMIT = 8192;

	// indexes of the mpeg field in the sample rate table.
	private static final int MPEG_1_INDEX = 0;
	private static final int MPEG_2_INDEX = 1;
	private static final int MPEG_2_5_INDEX = 2;

	//@formatter:off
	// sample rate table containing the different sample rate, depending
	// on the MPEG version and the sample rate index.
	private static final int[][] sampleRateTable = {
			{ 44100, 48000, 32000 }, // MPEG 1
			{ 22050, 24000, 16000 }, // MPEG 2
			{ 11025, 12000, 8000  }  // MPEG 2.5
	};

	// bitrate table for each type of mpeg
	// (MPEG_1 L1, MPEG_1 L2, MPEG_1 L3, MPEG_2 L1, MPEG_2 L2 & L3)
	private static final int FREE = -1;
	/**
	 * Negative markers cannot collide with real rates in kbps; index 0 is free format and index 15
	 * is invalid in every row.
	 */
	private static final int BAD = -2;
	private static final int[][] bitRateTable = {
			{ FREE, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, BAD }, // MPEG_1 - L1
			{ FREE, 32,	48,	56,	64,	 80,  96,  112, 128, 160, 192, 224, 256, 320, 384, BAD }, // MPEG_1 - L2 
			{ FREE, 32,	40,	48,	56,	 64,  80,  96,  112, 128, 160, 192, 224, 256, 320, BAD }, // MPEG_1 - L3 
			{ FREE, 32, 48, 56, 64,  80,  96,  112, 128, 144, 160, 176, 192, 224, 256, BAD }, // MPEG_2 - L1
			{ FREE, 8,  16, 24, 32,  40,  48,  56,  64,  80,  96,  112, 128, 144, 160, BAD }  // MPEG_2 -L2 & L3
	};
	//@formatter:on

	private Mp3Parser() {
	}

	/**
	 * Parse a Mp3Parameters from an {@link InputStream}. This method will read a
	 * piece of the stream to find an header in order to parse the audio parameters
	 * (sample rate and number of channels).
	 * 
	 * @param inputStream
	 *                        The stream to parse.
	 * @return An Mp3Parameters representing the mp3 parameters.
	 * @throws AudioException
	 *                            The input stream doesn't contain any MP3 header.
	 * @throws IOException
	 *                            Error during the parsing of the input stream.
	 */
	public static Mp3Parameters getFormatParameters(InputStream inputStream) throws AudioException, IOException {
		byte[] rawHeader = getRawHeader(inputStream);
		// Bits 4-3 of the second byte; the mask drops the sign extension of the byte. The header
		// already passed isHeader, so the reserved value 0b01 cannot occur here.
		int mpegRawVersion = rawHeader[1] >> 3 & 0x03;

		// parse the mpeg from the raw header
		int mpegVersionIndex = getMpegIndex(mpegRawVersion);

		// Bits 3-2 of the third byte; isHeader already rejected 0b11, so the column is always 0 to
		// 2.
		int samplingRateIndex = rawHeader[2] >> 2 & 0x03;
		int sampleRate = sampleRateTable[mpegVersionIndex][samplingRateIndex];

		// indicate whether the channel mode is mono or not
		int numChannels = ((rawHeader[3] & 0xC0) == 0xC0) ? 1 : 2;

		return new Mp3Parameters(sampleRate, numChannels);
	}

	/**
	 * Get the index corresponding to the mpeg used in the header, it will serve for
	 * the sample rate table.
	 * 
	 * @param rawMpegVersion
	 *                           Mpeg in the raw header.
	 * @return The index in the sample rate table corresponding to the raw mpeg
	 *         version.
	 * @throws IOException
	 *                         if the raw mpeg version is reserved.
	 */
	private static int getMpegIndex(int rawMpegVersion) throws IOException {
		switch (rawMpegVersion) {
		case 0b00:
			return MPEG_2_5_INDEX;
		case 0b10:
			return MPEG_2_INDEX;
		case 0b11:
			return MPEG_1_INDEX;
		default:
			// rawMpegVersion == 0b01 (reserved)
			throw new IOException("Illegal sampling rate index");
		}
	}

	/**
	 * Read a raw audio header in an input stream. This method will search a raw
	 * audio header in the given stream. The input stream will always be reset (back
	 * in its original state) after this method.
	 * 
	 * @param inputStream
	 *                        audio
	 * @return A raw audio header if one was found in the stream.
	 * @throws AudioException
	 *                            Header not found in the input stream.
	 * @throws IOException
	 *                            Error during the parsing of the input stream.
	 */
	private static byte[] getRawHeader(InputStream inputStream) throws AudioException, IOException {
		// mark the current position in the input stream.
		inputStream.mark(READ_LIMIT);

		byte[] buffer = new byte[READ_LIMIT];
		byte[] rawHeader = new byte[HEADER_SIZE];

		// Only a first read returning -1 counts as an empty stream.
		int bytesRead = inputStream.read(buffer);

		if (bytesRead == -1)
			throw new AudioException(-2, "Input stream is empty.");

		// one read may return only part of the data (pipes, network): fill the buffer
		int read;
		// Stops at a full buffer or at end of stream; a short stream leaves the rest of the buffer
		// zero, and zero bytes never pass the sync check.
		while (bytesRead < buffer.length
				&& (read = inputStream.read(buffer, bytesRead, buffer.length - bytesRead)) != -1)
			bytesRead += read;

		boolean headerFound = false;

		// Stopping HEADER_SIZE before the end keeps all four candidate bytes inside the buffer.
		// The first match wins.
		for (int i = 0; i < buffer.length - HEADER_SIZE; i++) {
			if (isHeader(buffer, i)) {
				// pass the header to the caller
				System.arraycopy(buffer, i, rawHeader, 0, HEADER_SIZE);
				headerFound = true;
				break;
			}
		}

		// reset the stream to where it was originally
		inputStream.reset();

		// Thrown only after reset, so the stream is rewound whether or not a header was found.
		if (!headerFound)
			throw new AudioException(-2, "Header not found in the input stream");

		return rawHeader;
	}

	/**
	 * Indicate whether the HEADER_SIZE bytes starting at the specified currentIndex
	 * represents a valid audio header. The header is considered valid when the
	 * header of the following frame matches it (bitrate index excluded).
	 * 
	 * @param buffer
	 *                           audio
	 * @param currentIndex
	 *                           the index in the buffer where the candidate header
	 *                           starts.
	 * @return <code>true</code> if a header was found starting at currentIndex,
	 *         <code>false</code> otherwise.
	 * @throws IOException
	 *                         when the header is considered found, but it could
	 *                         not analyse it correctly.
	 */
	private static boolean isHeader(byte[] buffer, int currentIndex) throws IOException {

		// parse the header
		int header = (buffer[currentIndex] & 0xFF) << 24 | (buffer[currentIndex + 1] & 0xFF) << 16
				| (buffer[currentIndex + 2] & 0xFF) << 8 | buffer[currentIndex + 3] & 0xFF;

		// extract each part of the header from the header index
		int syncBits = header >> 21 & 0x7FF;
		// Field layout after the 11 sync bits: version bits 20-19, layer 18-17, bitrate index
		// 15-12, sample rate index 11-10, padding bit 9.
		int versionBits = header >> 19 & 0x03;
		int layerBits = header >> 17 & 0x03;
		int bitrateIdx = header >> 12 & 0xF;
		int sampleIdx = header >> 10 & 0x3;
		int padding = header >> 9 & 0x1;

		// first quick check for the verifying if its a header
		if (syncBits != 0x7FF || versionBits == 0b01 || layerBits == 0b00 || sampleIdx == 0b11)
			return false;

		// find which mpeg version, the sampling rate is
		int mpegVersion = getMpegIndex(versionBits);

		// find which layer, the sampling rate is
		int layer = 3 - layerBits;

		// find the bitrate index using the mpeg version and the layer
		int bitrateRow = (mpegVersion == MPEG_1_INDEX ? layer : layer == 0 ? 3 : 4);
		int bitRate = bitRateTable[bitrateRow][bitrateIdx];

		// A free-format frame has no length derivable from the table, so the next header cannot be
		// located.
		if (bitRate == FREE || bitRate == BAD)
			return false;
		else {
			// compute the frame length
			int sampleRate = sampleRateTable[mpegVersion][sampleIdx];
			// Integer division truncates, e.g. MPEG-1 Layer III at 128 kbps and 44100 Hz without
			// padding gives 144 * 128000 / 44100 = 417 bytes.
			int frameLengthInBytes;

			// Layer 1
			if (layer == 0) {
				frameLengthInBytes = (12 * bitRate * 1000 / sampleRate + padding) * 4;
			} else {
				// rest (Layer III of MPEG-2 and MPEG-2.5 holds half the samples)
				frameLengthInBytes = (layer == 2 && mpegVersion != MPEG_1_INDEX ? 72 : 144) * bitRate * 1000 / sampleRate
						+ padding;
			}

			// the next frame header must lie inside the buffer
			if (currentIndex + frameLengthInBytes + HEADER_SIZE > buffer.length)
				return false;

			// Get the header for the next frame
			int nextHeader = (buffer[currentIndex + frameLengthInBytes] & 0xFF) << 24
					| (buffer[currentIndex + frameLengthInBytes + 1] & 0xFF) << 16
					| (buffer[currentIndex + frameLengthInBytes + 2] & 0xFF) << 8
					| buffer[currentIndex + frameLengthInBytes + 3] & 0xFF;

			// the bitrate index is masked out since it may differ between frames
			int bitrateMask = 0xFFFF0FFF;
			// Clearing bits 15-12 ignores the bitrate index; every other bit must match.
			int headerMasked = header & bitrateMask;
			int nextHeaderMasked = nextHeader & bitrateMask;

			return headerMasked == nextHeaderMasked;
		}
	}

}
