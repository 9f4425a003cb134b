package appmain;

/**
 * A download failed because the network could not be reached.
 */
public class NoInternetException extends RuntimeException {

    public NoInternetException(String message, Throwable cause) {
        super(message, cause);
    }
}
