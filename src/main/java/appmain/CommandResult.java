package appmain;

/**
 * A handler's answer: ok sends the server's responseImage, ok_and_done also stops the server,
 * empty_ok sends no body and error answers 404.
 */
public enum CommandResult {
    ok, ok_and_done, empty_ok, error
}
