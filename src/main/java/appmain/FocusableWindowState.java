package appmain;

import java.awt.Window;

import javax.swing.RootPaneContainer;

/**
 * How a window takes focus: a KEYBOARD_FOCUSABLE window is made focusable only while a focus
 * request for it runs.
 */
public enum FocusableWindowState {
    FOCUSABLE, KEYBOARD_FOCUSABLE;

    /**
     * JRootPane client property holding the window's state; absent means FOCUSABLE.
     */
    public static final String focusableWindowStateKey = DeflectingKeyboardFocusManager.class.getName() + "#focusableWindowState";

    public static FocusableWindowState stateOf(RootPaneContainer window) {
        Object state = window.getRootPane().getClientProperty(focusableWindowStateKey);
        return state != null ? (FocusableWindowState) state : FOCUSABLE;
    }

    public static FocusableWindowState stateOf(Window window) {
        return FOCUSABLE;
    }
}
