/*
 * Drives Tab and Shift+Tab through real frames, dialogs and an owned popup window under the
 * installed focus manager and checks where focus lands. showPopup puts a trigger button between
 * two fields in the owner and shows a JWindow below it whose panel is tied to the trigger by a
 * PopupTrigger. A single DeflectionListener, added once, records enter and exit events in heard.
 * Each test focuses a start component, presses keys through the Robot and waits for the expected
 * owner; afterwards every window is disposed and heard is cleared.
 */
package appmain;

import static appmain.FocusTesting.edt;
import static appmain.FocusTesting.field;
import static appmain.FocusTesting.frame;
import static appmain.FocusTesting.holds;
import static appmain.FocusTesting.panel;
import static appmain.FocusTesting.press;
import static appmain.FocusTesting.waitFor;
import static appmain.FocusTesting.waitForFocus;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TraversalTest {

    /**
     * It is static because the listener is added once in BeforeAll and serves every test;
     * CopyOnWriteArrayList because events are added while the test thread polls the list.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * With JUnit's default per-method lifecycle, these components are new for each test.
     */
    final JTextField before = field("before");
    final JButton trigger = new JButton("trigger");
    final JTextField after = field("after");
    final JTextField first = field("first");
    final JTextField last = field("last");
    JWindow popup;

    @BeforeAll
    static void install() throws Exception {
        FocusTesting.install();
        PopupTriggerDeflector.addDeflectionListener(new DeflectionListener() {
            @Override
            public void onEnter(PopupTrigger pt, Component component, FocusDirection direction) {
                heard.add("enter " + component.getName());
            }

            @Override
            public void onExit(PopupTrigger pt, Component component, FocusDirection direction) {
                heard.add("exit " + component.getName());
            }
        });
    }

    @AfterEach
    void disposeAll() throws Exception {
        FocusTesting.disposeAll();
        heard.clear();
    }

    /**
     * A frame or dialog holding before, trigger and after, and an owned window whose content is
     * the popup holding first and last.
     */
    PopupTrigger showPopup(Window owner) throws Exception {
        PopupTrigger[] pt = new PopupTrigger[1];
        edt(() -> {
            // The name matters: the listener records names, and the replacement test relies on a
            // new button carrying the same name.
            trigger.setName("trigger");
            ((RootPaneContainer) owner).setContentPane(panel(before, trigger, after));
            owner.pack();
            owner.setVisible(true);
            popup = new JWindow(owner);
            // Keeps the popup from taking focus when shown, so the owner can become the active
            // window.
            popup.setAutoRequestFocus(false);
            JPanel popupPanel = panel(first, last);
            popup.setContentPane(popupPanel);
            popup.pack();
            // Places the popup 10 px below the owner's bottom edge so the two windows do not
            // overlap.
            popup.setLocation(owner.getX(), owner.getY() + owner.getHeight() + 10);
            popup.setVisible(true);
            pt[0] = new PopupTrigger(trigger, popupPanel);
        });
        // Waiting for an active owner makes sure Robot keystrokes go to this window.
        waitFor("an active owner", owner::isActive);
        return pt[0];
    }

    void tabFrom(JComponent from, JComponent to, int... keys) throws Exception {
        // Focus is requested on the EDT and then awaited, so the keys start from a known owner.
        edt(from::requestFocus);
        waitForFocus(from);
        press(keys);
        waitForFocus(to);
    }

    @Test
    void tabOnTriggerEntersPopup() throws Exception {
        showPopup(new JFrame());
        // Tab on the trigger is expected to jump into the popup's first field and report an enter
        // for first.
        tabFrom(trigger, first, KeyEvent.VK_TAB);
        waitFor("onEnter", () -> heard.equals(List.of("enter first")));
    }

    @Test
    void tabOnPopupsLastLeavesToTriggerOrPastIt() throws Exception {
        showPopup(new JFrame());
        // Without the client property, Tab from last is expected to return to the trigger; with
        // transferFocusKey set on the trigger, it goes on to after, and both exits are recorded.
        tabFrom(last, trigger, KeyEvent.VK_TAB);
        edt(() -> trigger.putClientProperty(PopupTriggerDeflector.transferFocusKey, Boolean.TRUE));
        tabFrom(last, after, KeyEvent.VK_TAB);
        waitFor("onExit " + heard, () -> heard.equals(List.of("exit trigger", "exit after")));
    }

    @Test
    void shiftTabLeavesPopupAndEntersItFromADialog() throws Exception {
        showPopup(new JDialog());
        // Shift+Tab from first is expected to go back to the trigger, and from after to enter the
        // popup at last.
        tabFrom(first, trigger, KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        tabFrom(after, last, KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
    }

    @Test
    void hiddenPopupLeavesThePlainOrder() throws Exception {
        showPopup(new JFrame());
        // Once the popup is hidden, Tab is expected to follow the plain order from trigger to
        // after, with no events heard.
        edt(() -> popup.setVisible(false));
        tabFrom(trigger, after, KeyEvent.VK_TAB);
        assertTrue(heard.isEmpty());
    }

    @Test
    void findPopupTriggerFollowsATriggerReplacedByName() throws Exception {
        JFrame frame = new JFrame();
        PopupTrigger pt = showPopup(frame);
        // Looking up by the popup window is expected to return the same PopupTrigger that
        // showPopup created.
        assertSame(pt, PopupTriggerDeflector.findPopupTrigger(popup));
        JButton replacement = new JButton("trigger");
        replacement.setName("trigger");
        edt(() -> {
            frame.getContentPane().remove(trigger);
            frame.getContentPane().add(replacement);
            frame.validate();
        });
        // After the swap, the lookup is expected to return the replacement, which only shares the
        // name with the old trigger.
        assertTrue(holds(() -> PopupTriggerDeflector.findPopupTrigger(popup).getTrigger() == replacement));
        tabFrom(replacement, first, KeyEvent.VK_TAB);
    }

    @Test
    void tabbedPaneContentFollowsItsTabStrip() throws Exception {
        JTabbedPane tabs = new JTabbedPane();
        JTextField inTab = field("inTab");
        tabs.addTab("one", panel(inTab));
        // A custom tab component is set in the header; Tab from the tab strip must still enter the
        // tab content, and Shift+Tab must come back.
        tabs.setTabComponentAt(0, new JButton("tab header"));
        frame(before, tabs, after);
        tabFrom(tabs, inTab, KeyEvent.VK_TAB);
        tabFrom(inTab, tabs, KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
    }

    @Test
    void nestedCycleRootIsLeftAtItsEnds() throws Exception {
        JTextField inner1 = field("inner1");
        JTextField inner2 = field("inner2");
        JPanel cycle = panel(inner1, inner2);
        // As a focus cycle root, Tab from its last field is expected to leave it for after instead
        // of wrapping, and Shift+Tab from its first field to leave it for before.
        cycle.setFocusCycleRoot(true);
        frame(before, cycle, after);
        tabFrom(inner1, inner2, KeyEvent.VK_TAB);
        tabFrom(inner2, after, KeyEvent.VK_TAB);
        tabFrom(inner1, before, KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
    }

    @Test
    void traversalFromTheWindowGoesToTheDefaultComponent() throws Exception {
        // With both fields unfocusable, the frame itself becomes the focus owner; once they are
        // focusable again, Shift+Tab from the window is expected to land on before.
        before.setFocusable(false);
        after.setFocusable(false);
        JFrame frame = frame(before, after);
        waitFor("focus on the frame", frame::isFocusOwner);
        edt(() -> {
            before.setFocusable(true);
            after.setFocusable(true);
        });
        press(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        waitForFocus(before);
    }
}
