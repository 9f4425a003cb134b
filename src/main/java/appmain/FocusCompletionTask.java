package appmain;

import java.awt.Component;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

/**
 * Runs on the event queue after a focus request: once focus has reached the component, onComplete
 * runs; if it has not, the request is made once more when allowed, then the failure runs.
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
            component.requestFocus(cause == null ? FocusEvent.Cause.UNKNOWN : cause);
            SwingUtilities.invokeLater(new FocusCompletionTask(component, listener, false, cause, onComplete));
        } else {
            component.removeFocusListener(listener);
            listener.fail();
        }
    }
}
