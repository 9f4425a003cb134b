package appmain;

import java.awt.Component;
import java.util.function.Predicate;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * A layout policy whose traversal skips the components that its filter rejects.
 */
public class FilteringFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

    final Predicate<Component> filter;

    public FilteringFocusTraversalPolicy(Predicate<Component> filter) {
        this.filter = filter;
    }

    public boolean accepts(Component c) {
        return filter.test(c);
    }

    @Override
    protected boolean accept(Component c) {
        return super.accept(c) && accepts(c);
    }
}
