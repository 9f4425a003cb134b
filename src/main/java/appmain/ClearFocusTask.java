package appmain;

/**
 * Gives focus to a fallback component after the global focus owner was cleared.
 */
class ClearFocusTask implements Runnable {

    @Override
    public void run() {
        DeflectingKeyboardFocusManager.deflectFocus();
    }
}
