/*
 * Runs the deflecting focus manager against real Swing windows. Each test builds a frame through
 * the FocusTesting helpers, makes focus calls on the event thread through edt, and waits for focus
 * to arrive before its next step. The manager is installed once for the class and every window is
 * disposed after each test, so each test starts with no windows open.
 */
package appmain;

import static appmain.FocusTesting.edt;
import static appmain.FocusTesting.field;
import static appmain.FocusTesting.frame;
import static appmain.FocusTesting.holds;
import static appmain.FocusTesting.panel;
import static appmain.FocusTesting.press;
import static appmain.FocusTesting.settle;
import static appmain.FocusTesting.waitFor;
import static appmain.FocusTesting.waitForFocus;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FocusManagerTest {

    @BeforeAll
    static void install() throws Exception {
        FocusTesting.install();
    }

    @AfterEach
    void disposeAll() throws Exception {
        FocusTesting.disposeAll();
    }

    /**
     * A button too small to count as focusable; as a frame's first component it keeps focus
     * without counting as a focus owner.
     */
    static JButton tiny() {
        JButton tiny = new JButton();
        // A 2 by 2 size is below the width that isFocusableComponentRules shows counting as
        // focusable, so this button can hold focus without being treated as a real owner.
        tiny.setPreferredSize(new Dimension(2, 2));
        return tiny;
    }

    @Test
    void deflectFocusTakesTheFirstCandidateThatCanHaveIt() throws Exception {
        // Placed first, tiny takes the initial focus, so each deflectFocus call starts from an
        // owner that does not count.
        JButton tiny = tiny();
        JTextField a = field("a");
        JTextField b = field("b");
        JTextField c = field("c");
        JPanel box = panel(c);
        // The box itself cannot take focus, but as a traversal policy provider it hands focus on
        // to its first component, c.
        box.setFocusable(false);
        box.setFocusTraversalPolicyProvider(true);
        frame(tiny, a, b, box);
        waitForFocus(tiny);
        // a is enabled, so the first candidate wins and b is never tried.
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus(a, b));
        waitForFocus(a);
        edt(tiny::requestFocusInWindow);
        waitForFocus(tiny);
        edt(() -> {
            // With a disabled, the call falls through to the next candidate, b.
            a.setEnabled(false);
            DeflectingKeyboardFocusManager.deflectFocus(a, b);
        });
        waitForFocus(b);
        edt(tiny::requestFocusInWindow);
        waitForFocus(tiny);
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus(box));
        waitForFocus(c);
        // c is a real focus owner, so the test expects the call to leave it in place rather than
        // move focus to b.
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus(b));
        settle();
        assertTrue(holds(c::isFocusOwner));
    }

    @Test
    void deflectFocusSkipsIgnoredWindowsAndFallsBackToFocusEntries() throws Exception {
        JButton tiny = tiny();
        JTextField b = field("b");
        JTextField entry = field("focusEntryTarget");
        JTextField inIgnored = field("inIgnored");
        JFrame frame = frame(tiny, b, entry);
        edt(() -> {
            JWindow ignored = new JWindow(frame);
            // Unfocusable and not marked keyboard-focusable, this window is in ignoredWindows, so
            // inIgnored is skipped and b gets focus.
            ignored.setFocusableWindowState(false);
            ignored.setContentPane(panel(inIgnored));
            ignored.pack();
            ignored.setVisible(true);
        });
        waitForFocus(tiny);
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus(inIgnored, b));
        waitForFocus(b);
        edt(tiny::requestFocusInWindow);
        waitForFocus(tiny);
        // Not alwaysApply, so the entry applies only while a window is active, as the frame is
        // here.
        DeflectingKeyboardFocusManager.addFocusEntry(new FocusEntry("focusEntryTarget", false));
        // With no candidates given, the call falls back to the registered focus entries.
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus());
        waitForFocus(entry);
    }

    @Test
    void pendingComponentsAreFocusedOnceAWindowIsActive() throws Exception {
        JTextField first = field("first");
        JTextField a = field("a");
        JFrame frame = frame(first, a);
        // Hiding the frame leaves no window active, so the request below has to wait for one.
        edt(() -> frame.setVisible(false));
        waitFor("the app in the background", () -> !AppStateMonitor.isAppInForeground());
        edt(() -> DeflectingKeyboardFocusManager.deflectFocus(a));
        // Showing the frame makes a window active again, and the pending component a is then
        // focused.
        edt(() -> frame.setVisible(true));
        waitForFocus(a);
    }

    @Test
    void focusCallbacksAndKeyboardFocusableWindows() throws Exception {
        JTextField a = field("a");
        JTextField unfocusable = field("unfocusable");
        unfocusable.setFocusable(false);
        JFrame frame = frame(a, unfocusable);
        AtomicBoolean succeeded = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        // The success callback records whether a really owns focus at the moment it runs.
        edt(() -> DeflectingKeyboardFocusManager.focusComponent(a, () -> succeeded.set(a.isFocusOwner())));
        waitFor("success", succeeded::get);
        // A component that cannot be focused must lead to the failure callback.
        edt(() -> DeflectingKeyboardFocusManager.focusComponentWithCallbacks(unfocusable, null, () -> failed.set(true)));
        waitFor("failure", failed::get);

        JTextField k = field("k");
        JWindow window = new JWindow(frame);
        AtomicBoolean focusableDuringRequest = new AtomicBoolean();
        AtomicBoolean arrived = new AtomicBoolean();
        edt(() -> {
            // Marked KEYBOARD_FOCUSABLE while unfocusable, the window is expected to become
            // focusable only while the request for k runs; the checks after it confirm both
            // halves.
            window.getRootPane().putClientProperty(FocusableWindowState.focusableWindowStateKey,
                    FocusableWindowState.KEYBOARD_FOCUSABLE);
            window.setFocusableWindowState(false);
            window.setContentPane(panel(k));
            window.pack();
            window.setVisible(true);
            DeflectingKeyboardFocusManager.focusComponent(k, () -> arrived.set(k.isFocusOwner()));
            focusableDuringRequest.set(window.getFocusableWindowState());
        });
        waitFor("focus in the keyboard-focusable window", arrived::get);
        assertTrue(focusableDuringRequest.get());
        assertFalse(holds(window::getFocusableWindowState));
        // Made focusable by hand, the window is expected to become unfocusable again once focus is
        // requested elsewhere.
        edt(() -> window.setFocusableWindowState(true));
        edt(() -> DeflectingKeyboardFocusManager.focusComponent(a, null));
        waitFor("the window unfocusable again", () -> !window.getFocusableWindowState());
    }

    @Test
    void isFocusableComponentRules() throws Exception {
        JTextField a = field("a");
        JTextField filtered = field("filtered");
        JPanel box = panel(filtered);
        JFrame frame = frame(a, box);
        edt(() -> {
            assertTrue(DeflectingKeyboardFocusManager.isFocusableComponent(a));
            assertTrue(DeflectingKeyboardFocusManager.isFocusableComponent(filtered));
            box.setFocusTraversalPolicyProvider(true);
            box.setFocusTraversalPolicy(new FilteringFocusTraversalPolicy((c) -> c != filtered));
            assertFalse(DeflectingKeyboardFocusManager.isFocusableComponent(filtered));
            // The unfocusableFrameKey property on the frame's root pane makes its components count
            // as unfocusable.
            frame.getRootPane().putClientProperty(DeflectingKeyboardFocusManager.unfocusableFrameKey, true);
            assertFalse(DeflectingKeyboardFocusManager.isFocusableComponent(a));
            frame.getRootPane().putClientProperty(DeflectingKeyboardFocusManager.unfocusableFrameKey, null);
            // Width 3 counts as too small and width 40 as large enough.
            a.setSize(3, a.getHeight());
            assertFalse(DeflectingKeyboardFocusManager.isFocusableComponent(a));
            a.setSize(40, a.getHeight());
            assertTrue(DeflectingKeyboardFocusManager.isFocusableComponent(a));
            // Components of an iconified frame count as unfocusable.
            frame.setExtendedState(Frame.ICONIFIED);
            assertFalse(DeflectingKeyboardFocusManager.isFocusableComponent(a));
        });
    }

    @Test
    void changeInsideDeflectingComponentSoonAfterFocusReturnsFocusToIt() throws Exception {
        JTextField outside = field("outside");
        JTextField inner = field("inner");
        JTextField later = field("later");
        JPanel deflecting = panel(inner, later);
        deflecting.setFocusable(true);
        frame(outside, deflecting);
        edt(() -> DeflectingKeyboardFocusManager.setDeflecting(deflecting, true));
        waitForFocus(outside);
        edt(inner::requestFocusInWindow);
        waitForFocus(inner);
        // Removing the focused child soon after it gained focus inside the deflecting panel
        // returns focus to the panel itself.
        edt(() -> deflecting.remove(inner));
        waitForFocus(deflecting);

        edt(later::requestFocusInWindow);
        waitForFocus(later);
        edt(outside::requestFocusInWindow);
        waitForFocus(outside);
        edt(later::requestFocusInWindow);
        waitForFocus(later);
        // Sleeping 600 ms makes the last focus change inside the panel too old, so this removal
        // must not pull focus to the panel.
        Thread.sleep(600);
        edt(() -> deflecting.remove(later));
        settle();
        assertFalse(holds(deflecting::isFocusOwner));
    }

    @Test
    void keyFilterConsumesKeys() throws Exception {
        JTextField a = field("a");
        frame(a);
        waitForFocus(a);
        // The filter consumes the X key only while a owns focus, so only the y reaches the field.
        DeflectingKeyboardFocusManager.addKeyFilter((e) -> a.isFocusOwner()
                && (e.getKeyCode() == KeyEvent.VK_X || e.getKeyChar() == 'x'));
        press(KeyEvent.VK_X);
        press(KeyEvent.VK_Y);
        waitFor("typed text", () -> a.getText().equals("y"));
    }

    @Test
    void clearingTheFocusOwnerFocusesTheFallback() throws Exception {
        JTextField a = field("a");
        JTextField b = field("b");
        frame(a, b);
        waitForFocus(a);
        press(KeyEvent.VK_TAB);
        waitForFocus(b);
        // Clearing the global focus owner is expected to give focus back to the fallback, here the
        // frame's first field a.
        edt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
        settle();
        assertTrue(holds(a::isFocusOwner));
    }
}
