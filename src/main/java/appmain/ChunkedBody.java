/*
 * Copies the held stream into the connection's stream until its end, so no length is needed
 * beforehand.
 */
package appmain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request body of unknown length.
 */
class ChunkedBody implements RequestBody {

    final InputStream stream;

    ChunkedBody(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        // this.stream is the held source; the parameter with the same name is the target.
        this.stream.transferTo(stream);
    }
}
