package appmain;

/**
 * The direction of a Tab traversal.
 */
public enum FocusDirection {
    FORWARD, BACKWARD
}
