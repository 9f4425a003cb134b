package appmain;

/**
 * An HTTP answer with a code of 400 or more.
 */
public class HttpErrorException extends RuntimeException {

    public final String url;
    public final int responseCode;
    public final String responseText;

    public HttpErrorException(String message, String url, int responseCode, String responseText) {
        super(message);
        this.url = url;
        this.responseCode = responseCode;
        this.responseText = responseText;
    }
}
