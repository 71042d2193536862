/*
 * Checks Mp3AudioFormat on byte streams built from frames whose four-byte header the test sets and
 * whose body is zero bytes. Detection must report encoding "MP3", the sample rate and the channel
 * count, leave the stream at its start, cope with short reads and refuse streams without a run of
 * frames. The constructor must refuse zero or negative values.
 */
package ej.audio.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ej.audio.AudioException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class Mp3AudioFormatTest {

    // second to fourth header bytes: MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo
    private static final int MPEG1_L3 = 0xFB;
    private static final int KBPS_128_44K = 0x90;
    private static final int STEREO = 0x00;
    private static final int MONO = 0xC0;
    /**
     * 144 * 128000 / 44100 = 417.96, truncated to 417; no padding bit is set in the third byte, so
     * no extra byte is added.
     */
    private static final int MPEG1_L3_128K_LENGTH = 417;

    /**
     * A frame: a 4-byte header followed by zero bytes up to the frame's length.
     */
    private static byte[] frame(int versionLayer, int bitrateRate, int mode, int length) {
        // Java zero-fills the array, so every byte after the header is 0; length must be at least
        // 4 to hold the header.
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) versionLayer;
        frame[2] = (byte) bitrateRate;
        frame[3] = (byte) mode;
        return frame;
    }

    /**
     * Joins the parts in order into one stream; with no parts it gives an empty stream, which
     * refusesStreamsWithoutFrames uses.
     */
    private static ByteArrayInputStream stream(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static int[] parametersOf(ByteArrayInputStream stream) throws AudioException, IOException {
        return Mp3AudioFormat.getAudioFormatFromInputStream(stream).getParameters();
    }

    @Test
    public void detectsFormatOfFirstFrameAndRewindsStream() throws Exception {
        byte[] frame = frame(MPEG1_L3, KBPS_128_44K, STEREO, MPEG1_L3_128K_LENGTH);
        // Three stray bytes come before the frames, so detection has to search past them; reading
        // 1 afterwards shows the stream went back to its very start, not to the first frame.
        ByteArrayInputStream stream = stream(new byte[] { 1, 2, 3 }, frame, frame, frame);

        Mp3AudioFormat format = Mp3AudioFormat.getAudioFormatFromInputStream(stream);

        assertEquals("MP3", format.getEncoding());
        assertArrayEquals(new int[] { 44100, 2 }, format.getParameters());
        assertEquals(1, stream.read());

        // a stream that hands over at most 100 bytes a read, as a pipe may
        InputStream piped = new FilterInputStream(stream(frame, frame, frame)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertArrayEquals(new int[] { 44100, 2 }, Mp3AudioFormat.getAudioFormatFromInputStream(piped).getParameters());
    }

    @Test
    public void readsSampleRateByVersionAndChannelMode() throws Exception {
        // MPEG-2 Layer II, 64 kbit/s, rate index 0: 22.05 kHz
        byte[] mpeg2 = frame(0xF5, 0x80, STEREO, 417);
        // 144 * 64000 / 22050 = 417.96, truncated to 417.
        assertArrayEquals(new int[] { 22050, 2 }, parametersOf(stream(mpeg2, mpeg2, mpeg2)));
        // MPEG-2.5 Layer II, 64 kbit/s, rate index 1: 12 kHz, mono
        byte[] mpeg25 = frame(0xE5, 0x84, MONO, 768);
        // 144 * 64000 / 12000 = 768; the MONO byte in the fourth position gives 1 channel.
        assertArrayEquals(new int[] { 12000, 1 }, parametersOf(stream(mpeg25, mpeg25, mpeg25)));
    }

    @Test
    public void findsLayerOneFrames() throws Exception {
        // MPEG-1 Layer I, 128 kbit/s, 48 kHz: (12 * 128000 / 48000) * 4 bytes
        byte[] frame = frame(0xFF, 0x44, STEREO, 128);
        assertArrayEquals(new int[] { 48000, 2 }, parametersOf(stream(frame, frame, frame)));
    }

    @Test
    public void findsFramesWhoseBitrateChanges() throws Exception {
        byte[] at128 = frame(MPEG1_L3, KBPS_128_44K, STEREO, MPEG1_L3_128K_LENGTH);
        byte[] at192 = frame(MPEG1_L3, 0xB0, STEREO, 626);
        // 626 is 144 * 192000 / 44100 = 626.9 truncated, so each frame's length must come from its
        // own header; a fixed 417-byte step would land inside the second frame.
        assertArrayEquals(new int[] { 44100, 2 }, parametersOf(stream(at128, at192, at128)));
    }

    @Test
    public void findsMpeg2LayerThreeFramesAtTheirTrueLength() throws Exception {
        // MPEG-2 Layer III, 22.05 kHz: 72 * bitrate / rate bytes for 64, 96 and 128 kbit/s
        byte[] at64 = frame(0xF3, 0x80, STEREO, 208);
        byte[] at96 = frame(0xF3, 0xA0, STEREO, 313);
        byte[] at128 = frame(0xF3, 0xC0, STEREO, 417);
        // Mixed lengths 208, 313 and 417 (each 72 * bitrate / 22050, truncated) fail if the MPEG-1
        // factor 144 is used, as each step would double.
        assertArrayEquals(new int[] { 22050, 2 }, parametersOf(stream(at64, at96, at128, at64, at96)));
    }

    @Test
    public void refusesStreamsWithoutFrames() throws Exception {
        byte[] lone = frame(MPEG1_L3, KBPS_128_44K, STEREO, 1000);
        byte[] free = frame(MPEG1_L3, 0x00, STEREO, MPEG1_L3_128K_LENGTH);
        byte[] bad = frame(MPEG1_L3, 0xF0, STEREO, MPEG1_L3_128K_LENGTH);
        // The empty stream has no header; lone's header predicts 417 bytes but zeros follow; free
        // and bad repeat headers with bitrate bytes 0x00 and 0xF0, expected to be refused even
        // three times over.
        ByteArrayInputStream[] streams = { stream(), stream(lone), stream(free, free, free), stream(bad, bad, bad) };
        for (ByteArrayInputStream stream : streams) {
            try {
                Mp3AudioFormat.getAudioFormatFromInputStream(stream);
                fail("AudioException expected");
            } catch (AudioException e) {
                // expected
            }
        }
    }

    @Test
    public void describesFormatFromKnownValues() {
        Mp3AudioFormat format = new Mp3AudioFormat(48000, 1);
        assertEquals("MP3", format.getEncoding());
        assertArrayEquals(new int[] { 48000, 1 }, format.getParameters());

        // Zero is refused as well as negatives, for both the rate and the channel count.
        int[][] refused = { { 0, 1 }, { 48000, 0 }, { -44100, 2 }, { 44100, -1 } };
        for (int[] values : refused) {
            try {
                new Mp3AudioFormat(values[0], values[1]);
                fail("IllegalArgumentException expected");
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
