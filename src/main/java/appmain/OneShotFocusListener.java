package appmain;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Notes that focus reached its component, and runs a waiting check once when it does; holds the
 * callback for a request that failed.
 */
class OneShotFocusListener extends FocusAdapter {

    final Runnable failure;
    boolean gained;
    Runnable onGained;

    OneShotFocusListener(Runnable failure) {
        this.failure = failure;
    }

    @Override
    public void focusGained(FocusEvent e) {
        gained = true;
        Runnable task = onGained;
        onGained = null;
        if (task != null) {
            task.run();
        }
    }

    void fail() {
        if (failure != null) {
            failure.run();
        }
    }
}
