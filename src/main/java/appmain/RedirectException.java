package appmain;

/**
 * Thrown by a command handler to redirect to another target.
 */
public class RedirectException extends RuntimeException {

    public final String target;

    public RedirectException(String target) {
        super(target);
        this.target = target;
    }
}
