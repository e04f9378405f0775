/*
 * Copies the rest of one stream into another in 8 KiB chunks and counts the bytes. Neither stream
 * is flushed or closed here.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies everything that remains in input to output and returns the byte count. */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            // A long total keeps the count correct past 2 GiB of copied data.
            total += read;
        }
        return total;
    }
}
