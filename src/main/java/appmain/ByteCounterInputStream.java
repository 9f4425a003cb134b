/*
 * Passes reads through to the wrapped stream and adds up the bytes they return; totalBytes is only
 * stored, for callers to compare bytesRead against.
 */
package appmain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a known total number of bytes that counts what has been read.
 */
public class ByteCounterInputStream extends FilterInputStream {

    final long totalBytes;
    long bytesRead;

    public ByteCounterInputStream(InputStream stream, long totalBytes) {
        super(stream);
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] bytes, int start, int length) throws IOException {
        int n = in.read(bytes, start, length);
        // End of stream returns -1 and a zero-length read returns 0, so neither changes the count.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }
}
