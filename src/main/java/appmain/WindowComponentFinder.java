package appmain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the components of a window by name.
 */
class WindowComponentFinder {

    /**
     * Every component in the window whose name is name, in a list the caller may change.
     */
    static Collection<Component> find(Window window, String name) {
        Collection<Component> result = new ArrayList<>();
        collect(window, name, result);
        return result;
    }

    private static void collect(Component c, String name, Collection<Component> result) {
        if (name != null && name.equals(c.getName())) {
            result.add(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, name, result);
            }
        }
    }
}
