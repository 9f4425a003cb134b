/*
 * Wraps a response of unknown length. Before each read it calls HttpDownloader.reportProgress with
 * -1, meaning the percentage is unknown, so the listener gets one tick per read and an interrupted
 * thread closes the stream.
 */
package appmain;

import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends InputStream {

    final ProgressListener listener;
    final InputStream stream;
    final int availableBytes;

    ProgressInputStream(ProgressListener listener, InputStream stream, int availableBytes) {
        this.listener = listener;
        this.stream = stream;
        this.availableBytes = availableBytes;
    }

    @Override
    public int read() throws IOException {
        HttpDownloader.reportProgress(this, this.listener, -1);
        return this.stream.read();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        HttpDownloader.reportProgress(this, this.listener, -1);
        return this.stream.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int start, int length) throws IOException {
        HttpDownloader.reportProgress(this, this.listener, -1);
        return this.stream.read(bytes, start, length);
    }

    /**
     * Returns the length given at construction, not what the wrapped stream has left;
     * openConnectionStream passes 0 or -1 here.
     */
    @Override
    public int available() {
        return this.availableBytes;
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }

}
