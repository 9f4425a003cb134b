package appmain;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Notes that focus reached its component; holds the callback for a request that failed.
 */
class OneShotFocusListener extends FocusAdapter {

    final Runnable failure;
    boolean gained;

    OneShotFocusListener(Runnable failure) {
        this.failure = failure;
    }

    @Override
    public void focusGained(FocusEvent e) {
        gained = true;
    }

    void fail() {
        if (failure != null) {
            failure.run();
        }
    }
}
