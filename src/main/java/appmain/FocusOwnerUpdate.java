package appmain;

/**
 * Clears the pending focus owner, unless a newer update has replaced this one.
 */
class FocusOwnerUpdate implements Runnable {

    final FocusOwnerTracker tracker;

    FocusOwnerUpdate(FocusOwnerTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        if (tracker.pendingTask == this) {
            DeflectingKeyboardFocusManager.pendingFocusOwner = null;
            tracker.pendingTask = null;
        }
    }
}
