package appmain;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An answer's stream whose length is unknown: reads pass through to the end of the stream.
 */
class UnknownLengthStream extends FilterInputStream {

    UnknownLengthStream(InputStream stream, int length) {
        super(stream);
    }
}
