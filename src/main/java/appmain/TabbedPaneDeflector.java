package appmain;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Keeps a tab's content right after its tab strip, whatever the tab placement: forward from a
 * JTabbedPane to the first component of its selected tab, backward from that component to the
 * JTabbedPane.
 */
class TabbedPaneDeflector implements DeflectionStrategy {

    @Override
    public void deflect(Component origin, FocusDirection direction, Runnable onCancel) {
        JTabbedPane pane = direction == FocusDirection.FORWARD
                ? (origin instanceof JTabbedPane ? (JTabbedPane) origin : null)
                : (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, origin);
        Component selected = pane == null ? null : pane.getSelectedComponent();
        Component first = null;
        if (selected instanceof Container) {
            first = new TraversalContext((Container) selected).policy.getFirstComponent((Container) selected);
        }
        if (first != null && direction == FocusDirection.FORWARD) {
            DeflectingKeyboardFocusManager.focusComponentWithCallbacks(first, null, onCancel);
        } else if (first != null && first == origin) {
            DeflectingKeyboardFocusManager.focusComponentWithCallbacks(pane, null, onCancel);
        } else {
            onCancel.run();
        }
    }
}
