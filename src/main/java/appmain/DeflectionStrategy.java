package appmain;

import java.awt.Component;

/**
 * One step of Tab traversal: moves focus from origin and returns, or calls onCancel.
 */
public interface DeflectionStrategy {
    void deflect(Component origin, FocusDirection direction, Runnable onCancel);
}
