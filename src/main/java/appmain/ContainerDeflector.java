package appmain;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

import javax.swing.SortingFocusTraversalPolicy;

/**
 * Leaves a nested focus cycle root at its ends instead of wrapping round inside it: forward from
 * its last component to the component after it in the enclosing cycle, backward from its first
 * to the component before it.
 */
class ContainerDeflector implements DeflectionStrategy {

    @Override
    public void deflect(Component origin, FocusDirection direction, Runnable onCancel) {
        Container root = origin.getFocusCycleRootAncestor();
        Container outer = root == null || root instanceof Window ? null : root.getFocusCycleRootAncestor();
        Component target = null;
        if (outer != null) {
            FocusTraversalPolicy inner = root.getFocusTraversalPolicy();
            FocusTraversalPolicy policy = outer.getFocusTraversalPolicy();
            if (direction == FocusDirection.BACKWARD && origin == inner.getFirstComponent(root)) {
                target = policy.getComponentBefore(outer, root);
            } else if (direction == FocusDirection.FORWARD && origin == inner.getLastComponent(root)
                    && policy instanceof SortingFocusTraversalPolicy) {
                // with implicit down-cycle traversal on, the component after root would be its own default
                SortingFocusTraversalPolicy sorting = (SortingFocusTraversalPolicy) policy;
                boolean implicit = sorting.getImplicitDownCycleTraversal();
                sorting.setImplicitDownCycleTraversal(false);
                target = sorting.getComponentAfter(outer, root);
                sorting.setImplicitDownCycleTraversal(implicit);
            }
        }
        if (target != null) {
            DeflectingKeyboardFocusManager.focusComponentWithCallbacks(target, null, onCancel);
        } else {
            onCancel.run();
        }
    }
}
