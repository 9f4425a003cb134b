package appmain;

import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * The nearest container at or above a given one that is a focus cycle root or a focus traversal
 * policy provider, with its policy.
 */
class TraversalContext {

    final Container container;
    final FocusTraversalPolicy policy;

    TraversalContext(Container c) {
        while (c != null && !c.isFocusCycleRoot() && !c.isFocusTraversalPolicyProvider()) {
            c = c.getParent();
        }
        container = c;
        policy = c == null ? null : c.getFocusTraversalPolicy();
    }
}
