/*
 * Caps the wrapped stream at length bytes by shrinking each read and returning -1 once the cap is
 * reached, and tells the optional callback the percent read after each read. Single-byte reads go
 * through the bulk read, so the cap and callback apply to them too.
 */
package appmain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Ends after length bytes; the callback, if any, hears the percent of length read after each
 * read.
 */
class LimitedDownloadStream extends FilterInputStream {

    final int length;
    final Consumer<Integer> callback;
    int bytesRead;

    LimitedDownloadStream(InputStream stream, int length) {
        this(stream, length, null);
    }

    LimitedDownloadStream(InputStream stream, int length, Consumer<Integer> callback) {
        super(stream);
        this.length = length;
        this.callback = callback;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xff turns the signed byte into 0 to 255, keeping -1 free for end of
        // stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] bytes, int start, int count) throws IOException {
        // With length 0 this returns -1 at once, so the percent below never divides by zero.
        if (bytesRead >= length) {
            return -1;
        }
        // For example, length 10 with 8 read and count 4096 asks for only 2 bytes.
        int n = in.read(bytes, start, Math.min(count, length - bytesRead));
        if (n > 0) {
            bytesRead += n;
        }
        if (callback != null) {
            // The long product avoids int overflow; 512 read of 2048 reports 25.
            callback.accept((int) (bytesRead * 100L / length));
        }
        return n;
    }
}
