package appmain;

import java.awt.Component;
import java.awt.event.FocusEvent;

import javax.swing.Timer;

/**
 * Runs on the event queue after a focus request: once focus has reached the component, onComplete
 * runs; if it has not, the request is made once more when allowed and checked again, then the
 * failure runs.
 */
class FocusCompletionTask implements Runnable {

    final Component component;
    final OneShotFocusListener listener;
    final boolean allowRetry;
    final FocusEvent.Cause cause;
    final Runnable onComplete;

    FocusCompletionTask(Component component, OneShotFocusListener listener, boolean allowRetry,
            FocusEvent.Cause cause, Runnable onComplete) {
        this.component = component;
        this.listener = listener;
        this.allowRetry = allowRetry;
        this.cause = cause;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        if (listener.gained || component.isFocusOwner()) {
            component.removeFocusListener(listener);
            if (onComplete != null) {
                onComplete.run();
            }
        } else if (allowRetry) {
            // focus that moves to another window arrives later, through the native system: the
            // check runs when it arrives, or half a second after this request at the latest
            FocusCompletionTask check = new FocusCompletionTask(component, listener, false, cause, onComplete);
            listener.onGained = check;
            Timer timer = new Timer(500, (e) -> {
                if (listener.onGained == check) {
                    listener.onGained = null;
                    check.run();
                }
            });
            timer.setRepeats(false);
            timer.start();
            component.requestFocus(cause == null ? FocusEvent.Cause.UNKNOWN : cause);
        } else {
            component.removeFocusListener(listener);
            listener.fail();
        }
    }
}
