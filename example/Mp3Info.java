/*
 * Reads each command-line path through a buffered file stream, has Mp3AudioFormat detect the
 * format from its start and prints encoding, sample rate and channel count. A file the detector
 * refuses prints the exception's message, and the loop goes on to the next path.
 */
import ej.audio.AudioException;
import ej.audio.mp3.Mp3AudioFormat;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prints the format of each MP3 file given: its path, encoding, sample rate and channel count.
 */
public class Mp3Info {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: java -cp target/classes example/Mp3Info.java FILE...");
        }
        for (String path : args) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                Mp3AudioFormat format = Mp3AudioFormat.getAudioFormatFromInputStream(in);
                // Index 0 holds the sample rate in Hz and index 1 the channel count, as the tests
                // check.
                int[] parameters = format.getParameters();
                System.out.println(path + ": " + format.getEncoding() + ", " + parameters[0] + " Hz, "
                        + parameters[1] + " channel(s)");
            } catch (AudioException e) {
                System.out.println(path + ": " + e.getMessage());
            }
        }
    }
}
