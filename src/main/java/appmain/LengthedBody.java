/*
 * A request body whose size is known in advance: openConnectionStream uses getLength for
 * fixed-length streaming, and writeTo copies the wrapped stream to the output until it ends.
 */
package appmain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LengthedBody implements FixedLengthBody {

    final long length;
    final InputStream stream;

    LengthedBody(long length, InputStream stream) {
        this.length = length;
        this.stream = stream;
    }

    @Override
    public long getLength() {
        return this.length;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        this.stream.transferTo(stream);
    }

}
