/*
 * Helpers for focus tests that show real Swing windows, type into them with a Robot and poll
 * conditions on the event dispatch thread. install must run before press, because press uses the
 * static robot that install creates. waitFor, waitForFocus and frame all poll through holds, which
 * runs the condition on the EDT with invokeAndWait so Swing state is read on its own thread. A
 * wait that never succeeds fails the test and names the current focus owner in the message.
 */
package appmain;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Real windows under the installed DeflectingKeyboardFocusManager, keys pressed by a Robot, and
 * waits on the event queue.
 */
class FocusTesting {

    static Robot robot;

    static void install() throws Exception {
        // A new manager is installed only when the current one is not already a
        // DeflectingKeyboardFocusManager, so calls from several test classes keep the first
        // instance.
        if (!(KeyboardFocusManager.getCurrentKeyboardFocusManager() instanceof DeflectingKeyboardFocusManager)) {
            KeyboardFocusManager.setCurrentKeyboardFocusManager(new DeflectingKeyboardFocusManager());
        }
        robot = new Robot();
        // After each Robot event there is a 10 ms pause, so one key is delivered before the next
        // is sent.
        robot.setAutoDelay(10);
    }

    static void disposeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    static boolean holds(BooleanSupplier condition) throws Exception {
        // The AtomicBoolean carries the result from the EDT back to this thread; invokeAndWait
        // returns only after the task has run, so get sees the value.
        AtomicBoolean result = new AtomicBoolean();
        edt(() -> result.set(condition.getAsBoolean()));
        return result.get();
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 100 tries with 30 ms sleeps bound the wait to about 3 seconds, plus EDT time, before the
        // test fails.
        for (int i = 0; i < 100; i++) {
            if (holds(condition)) {
                return;
            }
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what + "; focus is on " + KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    /**
     * Lets pending focus changes land before checking that nothing moved.
     */
    static void settle() throws Exception {
        Thread.sleep(300);
        // The empty task flushes the queue: invokeAndWait returns only after every event queued
        // before it has been dispatched.
        edt(() -> {
        });
    }

    static void waitForFocus(Component c) throws Exception {
        waitFor("focus on " + c.getName(), c::isFocusOwner);
    }

    static JTextField field(String name) {
        JTextField field = new JTextField(6);
        field.setName(name);
        return field;
    }

    static JPanel panel(JComponent... components) {
        JPanel panel = new JPanel();
        for (JComponent c : components) {
            panel.add(c);
        }
        return panel;
    }

    /**
     * Shows a frame whose content pane holds the components in a row, and waits until it is active.
     */
    static JFrame frame(JComponent... components) throws Exception {
        // A one-element array lets the lambda assign the frame, since a captured local must be
        // effectively final.
        JFrame[] frame = new JFrame[1];
        edt(() -> {
            frame[0] = new JFrame();
            frame[0].setContentPane(panel(components));
            frame[0].pack();
            frame[0].setVisible(true);
        });
        // frame[0] is read here after invokeAndWait has returned, so the method reference is bound
        // to the shown frame and not to null.
        waitFor("an active frame", frame[0]::isActive);
        return frame[0];
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            robot.keyPress(key);
        }
        // Keys are released in reverse order, so press(VK_SHIFT, VK_TAB) gives Shift down, Tab
        // down, Tab up, Shift up and acts as a modifier chord.
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
    }
}
