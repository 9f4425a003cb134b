/*
 * Keeps a cached flag of whether any of the app's windows is active, refreshed by a toolkit-wide
 * listener on every window event, and passes each change to registered listeners as
 * appInForeground. The listener is registered by the static initializer, so it exists from the
 * first use of the class. The class also finds named components in a window and lists the windows
 * that can never hold focus.
 */
package appmain;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.RootPaneContainer;

/**
 * Tracks whether one of this app's windows is active, from window activation events, and
 * reports each change as the property appInForeground.
 */
class AppStateMonitor {

    private static final PropertyChangeSupport support = new PropertyChangeSupport(AppStateMonitor.class);
    /**
     * Declared before the static block, so the flag holds the load-time state before the listener
     * first compares against it.
     */
    private static boolean inForeground = isAppInForeground();

    static {
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent event) -> {
            boolean old = inForeground;
            inForeground = isAppInForeground();
            // PropertyChangeSupport fires only when old and new differ, so most window events
            // reach no listener.
            support.firePropertyChange("appInForeground", old, inForeground);
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    static boolean isAppInForeground() {
        // A null active window means none of this app's windows is active.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null;
    }

    static void addListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * The first component of that name in the window, or null.
     */
    static Component findComponent(String name, Window window) {
        Iterator<Component> found = WindowComponentFinder.find(window, name).iterator();
        // Only the first match in a depth-first walk is returned.
        return found.hasNext() ? found.next() : null;
    }

    /**
     * The windows that can never take focus.
     */
    static Window[] ignoredWindows() {
        List<Window> result = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            FocusableWindowState state = w instanceof RootPaneContainer
                    ? FocusableWindowState.stateOf((RootPaneContainer) w)
                    : FocusableWindowState.stateOf(w);
            // A currently unfocusable window still counts as usable when marked
            // KEYBOARD_FOCUSABLE, since it becomes focusable during a request; plain Windows
            // always report FOCUSABLE, so only their own focusable state decides.
            if (!w.getFocusableWindowState() && state != FocusableWindowState.KEYBOARD_FOCUSABLE) {
                result.add(w);
            }
        }
        return result.toArray(new Window[0]);
    }
}
