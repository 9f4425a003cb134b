package appmain;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of an HTTP request, written to the connection's output stream.
 */
public interface RequestBody {
    void writeTo(OutputStream stream) throws IOException;
}
