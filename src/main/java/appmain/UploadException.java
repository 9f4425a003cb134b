package appmain;

/**
 * The server closed the connection before the request was fully sent.
 */
public class UploadException extends RuntimeException {

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
