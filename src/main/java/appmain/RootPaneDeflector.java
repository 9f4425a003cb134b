/*
 * Finds the window that the origin is, or owns through its JRootPane, asks that window's traversal
 * policy for its default component and focuses it, with onCancel as the failure callback. Any
 * other origin, or a window without a default component, cancels at once.
 */
package appmain;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Traversal from a window or its JRootPane goes to the window's default component.
 */
class RootPaneDeflector implements DeflectionStrategy {

    @Override
    public void deflect(Component origin, FocusDirection direction, Runnable onCancel) {
        Window window = origin instanceof Window ? (Window) origin
                : origin instanceof JRootPane ? SwingUtilities.getWindowAncestor(origin) : null;
        Component target = window == null ? null : window.getFocusTraversalPolicy().getDefaultComponent(window);
        if (target != null) {
            // If focus never reaches the target, onCancel runs as the failure callback instead.
            DeflectingKeyboardFocusManager.focusComponentWithCallbacks(target, null, onCancel);
        } else {
            onCancel.run();
        }
    }
}
