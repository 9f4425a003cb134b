package appmain;

import java.awt.Component;
import java.util.LinkedList;

/**
 * Focuses the first candidate; when that fails, the next, until one succeeds.
 */
class FocusRequestRunnable implements Runnable {

    final LinkedList<Component> candidates;

    FocusRequestRunnable(LinkedList<Component> candidates) {
        this.candidates = candidates;
    }

    @Override
    public void run() {
        Component c = candidates.poll();
        if (c != null) {
            DeflectingKeyboardFocusManager.focusComponentWithCallbacks(c, null, this);
        }
    }
}
