/*
 * Installs the deflecting focus manager, then builds a frame with a text field and a trigger
 * button, plus an unfocused popup window placed just under the button. After the UI exists, it
 * starts a loopback command server and fetches one command from it over HTTP, printing what the
 * server heard and answered.
 */
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import appmain.CommandResult;
import appmain.DeflectingKeyboardFocusManager;
import appmain.HttpDownloader;
import appmain.LocalServer;
import appmain.PopupTrigger;

/**
 * A frame with a trigger button whose popup window Tab enters, and a local command server asked
 * over HTTP.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Installed before any window is built, so focus events of every window below pass through
        // it.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(new DeflectingKeyboardFocusManager());

        // invokeAndWait blocks main until the UI exists, so the server starts only after the
        // windows are shown.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Example");
            JPanel panel = new JPanel();
            JButton button = new JButton("Popup");
            panel.add(new JTextField("name", 10));
            panel.add(button);
            frame.setContentPane(panel);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
            frame.pack();
            frame.setVisible(true);

            JWindow popup = new JWindow(frame);
            // Showing the popup must not pull focus away from the frame; the popup is entered by
            // Tab instead.
            popup.setAutoRequestFocus(false);
            JPanel popupPanel = new JPanel();
            popupPanel.add(new JTextField("first", 8));
            popupPanel.add(new JTextField("second", 8));
            popup.setContentPane(popupPanel);
            popup.pack();
            // getLocationOnScreen needs the button to be showing, which is why this runs after
            // frame.setVisible(true).
            Point below = button.getLocationOnScreen();
            popup.setLocation(below.x, below.y + button.getHeight());
            popup.setVisible(true);
            new PopupTrigger(button, popupPanel);
        });

        // The handler accepts every command with ok, so each request is answered with
        // responseImage.
        LocalServer server = new LocalServer("example", (command) -> {
            System.out.println("Server got command: " + command);
            return CommandResult.ok;
        });
        server.responseImage = "pong".getBytes();
        server.start();
        // server.port is read after start(), which replaces the requested 0 with the port actually
        // bound.
        String answer = HttpDownloader.downloadString("http://127.0.0.1:" + server.port + "/ping%20now");
        System.out.println("Server answered: " + answer);
    }
}
