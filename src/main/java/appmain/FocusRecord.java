package appmain;

import java.awt.Component;
import java.awt.Window;

/**
 * A component that gained focus, with its window.
 */
class FocusRecord {

    final Component component;
    final Window window;

    FocusRecord(Component component, Window window) {
        this.component = component;
        this.window = window;
    }
}
