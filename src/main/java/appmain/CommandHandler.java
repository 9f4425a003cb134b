package appmain;

/**
 * Answers a command that a LocalServer received; may throw RedirectException.
 */
public interface CommandHandler {
    CommandResult handle(String uri);
}
