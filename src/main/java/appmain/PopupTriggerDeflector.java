package appmain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Tab-traversal strategy that moves focus between a trigger component and its popup. It uses
 * triggers attached to the focus owner, its ancestors and the components just before them.
 */
public class PopupTriggerDeflector implements DeflectionStrategy {
	static List<DeflectionListener> listeners = new ArrayList<>();
	/**
	 * Client property key under which a JComponent stores its PopupTrigger; collectPopupTriggers
	 * reads it at every level it visits.
	 */
	public static final String popupTriggerKey = DeflectingKeyboardFocusManager.class.getName() + "#popupTrigger";
	/**
	 * Boolean client property read from the trigger; when true, leaving the popup forward goes to
	 * the component after the trigger instead of the trigger.
	 */
	public static final String transferFocusKey = DeflectingKeyboardFocusManager.class.getName()
			+ "#transferFocusToTriggerNeighbor";

	public static void addDeflectionListener(DeflectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns the trigger whose popup is the window's content pane, or a chain of single-child
	 * wrappers inside it; null if none matches.
	 */
	public static PopupTrigger findPopupTrigger(Window window) {
		PopupTrigger result = findPopupTriggerIn(window);
		if (result != null) {
			result.refresh();
		}
		return result;
	}

	private static PopupTrigger findPopupTriggerIn(Container c) {
		if (c == null) {
			return null;
		}
		if (c instanceof RootPaneContainer) {
			// if a window or dialog, we'll start looking for a popup within the content pane. 
			RootPaneContainer rpc = (RootPaneContainer) c;
			return findPopupTriggerIn(rpc.getContentPane());
		}

		// Triggers found on c, its ancestors and their preceding components are checked for one
		// whose popup is c itself.
		List<PopupTrigger> triggers = PopupTriggerDeflector.collectPopupTriggers(c);
		for (PopupTrigger pt : triggers) {
			// if we've hit a popup container; great, we've found it.
			if (pt.getPopup() == c) {
				return pt;
			}
		}
		Component[] children = c.getComponents();
		// Descends only when there is exactly one child; with none or several, the search ends
		// with null.
		if (children.length == 1 && children[0] instanceof Container) {
			// we have a single wrapper container; traverse into it
			return findPopupTriggerIn((Container) children[0]);
		}
		return null;
	}

	/**
	 * Returns triggers nearest the component first: at each JComponent level, its own trigger,
	 * then the trigger of the component before it in its parent's traversal order. Every trigger
	 * found is refreshed; the list is empty if none.
	 */
	static List<PopupTrigger> collectPopupTriggers(Component c) {
		if (c instanceof Window && c instanceof RootPaneContainer) {
			// if we're passed a window or dialog, we'll start from the content pane.
			// note its parent will still be the window.
			c = ((RootPaneContainer) c).getContentPane();
		}
		List<PopupTrigger> result = new ArrayList<>();
		while (c != null) {
			if (c instanceof JComponent) {
				JComponent component = (JComponent) c;
				PopupTrigger firstTrigger = (PopupTrigger) component.getClientProperty(popupTriggerKey);
				if (null != firstTrigger) {
					result.add(firstTrigger);
				}

				Container parent = component.getParent();
				// A component without a parent ends the walk.
				if (null == parent) {
					c = null;
					continue;
				}
				// the component before this one in its parent's traversal order may be a trigger too
				TraversalContext ctx = new TraversalContext(parent);
				Component back = ctx.policy == null ? null : findComponentBefore(ctx, component);
				if (back instanceof JComponent) {
					PopupTrigger backTrigger = (PopupTrigger) ((JComponent) back).getClientProperty(popupTriggerKey);
					if (backTrigger != null) {
						result.add(backTrigger);
					}
				}
			}
			c = c.getParent();
		}
		for (PopupTrigger popupTrigger : result) {
			popupTrigger.refresh();
		}
		return result;
	}

	/**
	 * Previous component in the parent's traversal policy, or null when the component lies in a
	 * JFrame.
	 */
	private static Component findComponentBefore(TraversalContext ctx, JComponent component) {
		Window anchor = SwingUtilities.getWindowAncestor(component);
		if (anchor instanceof JFrame) {
			// don't look past the frame
			return null;
		}
		return ctx.policy.getComponentBefore(ctx.container, component);
	}

	@Override
	public void deflect(Component component, FocusDirection dir, Runnable onCancel) {
		List<PopupTrigger> triggers = collectPopupTriggers(component);
		new DeflectingTraversal(this, triggers, onCancel, dir, component).run();
	}

	/**
	 * True only when the component is the trigger itself.
	 */
	boolean isTrigger(PopupTrigger pt, Component component) {
		return component == pt.getTrigger();
	}

	/**
	 * True when c is the popup's last component under the traversal policy.
	 */
	boolean isLastInPopup(PopupTrigger pt, Component c, TraversalContext ctx) {
		Component lastInPop = ctx.policy.getLastComponent(pt.getPopup());
		if (lastInPop == c) {
			return true;
		}
		// with no last component in the popup, a component in the popup's own window
		// (or that window itself) also counts as last.
		Window cWindow = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		JComponent popupContainer = pt.getPopup();
		Window popupWindow = popupContainer == null ? null
				: SwingUtilities.getWindowAncestor(popupContainer);
		if (lastInPop == null && cWindow == popupWindow) {
			return true;
		}
		return false;
	}

	/**
	 * Mirror of isLastInPopup, using the popup's first component.
	 */
	boolean isFirstInPopup(PopupTrigger pt, Component component, TraversalContext ctx) {
		Component firstInPop = ctx.policy.getFirstComponent(pt.getPopup());
		if (firstInPop == component) {
			return true;
		}
		Window cWindow = component instanceof Window ? (Window) component
				: SwingUtilities.getWindowAncestor(component);
		Window popupWindow = pt.getPopup() == null ? null
				: SwingUtilities.getWindowAncestor(pt.getPopup());
		if (firstInPop == null && cWindow == popupWindow) {
			return true;
		}
		return false;
	}
}
