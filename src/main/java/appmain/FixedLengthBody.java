package appmain;

/**
 * A request body whose length is known before it is sent.
 */
interface FixedLengthBody extends RequestBody {
    long getLength();
}
