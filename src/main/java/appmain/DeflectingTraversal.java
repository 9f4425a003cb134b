package appmain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Tries triggers in list order; the first applicable one moves focus and stops the run. If none
 * applies, onDone runs.
 */
class DeflectingTraversal implements Runnable {

	int index;
	final List<PopupTrigger> triggers;
	final Runnable onDone;
	final FocusDirection direction;
	final Component origin;
	final PopupTriggerDeflector owner;

	DeflectingTraversal(PopupTriggerDeflector owner,
			List<PopupTrigger> triggers,
			Runnable onCancel,
			FocusDirection direction,
			Component origin) {
		this.owner = owner;
		this.triggers = triggers;
		this.onDone = onCancel;
		this.direction = direction;
		this.origin = origin;
		this.index = 0;
	}

	@Override
	public void run() {
		// index advances before the trigger is examined, so a later run on this object never
		// revisits it.
		while (index != triggers.size()) {
			PopupTrigger pt = triggers.get(index);
			index++;
			if (pt != null) {
				JComponent popup = pt.getPopup();
				Window popupWindow = popup == null ? null
						: SwingUtilities.getWindowAncestor(popup);
				// Only triggers whose popup is showing in a visible window take part; the rest are
				// skipped.
				if (popupWindow != null
						&& popupWindow.isVisible()
						&& pt.getPopup().isShowing()) {

					final TraversalContext popupContext = new TraversalContext(pt.getPopup());
					final Container triggerContainer = pt.getTrigger().getParent();
					final TraversalContext triggerContext = new TraversalContext(triggerContainer);
					if (direction == FocusDirection.FORWARD) {
						// if the component we are leaving is the trigger,
						// just go to the first component in the popup
						if (owner.isTrigger(pt, origin)) {
							// the first item in the popup
							Component popTarg = popupContext.policy.getFirstComponent(pt.getPopup());
							if (popTarg != null) {
								DeflectingKeyboardFocusManager
										.focusComponentWithCallbacks(popTarg,
												new NotifyListenersTask(pt, popTarg, true, direction), this);
								return;
							} else {
								// Nothing focusable in the popup, so the next trigger gets a
								// chance.
								continue;
							}
						} else if (owner.isLastInPopup(pt, origin, popupContext)) {
							// the trigger's next
							Component trigger = pt.getTrigger();
							if (trigger != null && trigger.isShowing()) {
								// if it's marked to transfer focus past the trigger, go to the component after it
								if (pt.shouldTransferFocus()) {
									Component nextInTrigger = triggerContext.policy
											.getComponentAfter(triggerContext.container, trigger);
									if (nextInTrigger != null) {
										DeflectingKeyboardFocusManager
												.focusComponentWithCallbacks(nextInTrigger,
														new NotifyListenersTask(pt, nextInTrigger, false,
																direction), this);
										return;
									}
								}
								DeflectingKeyboardFocusManager
										.focusComponentWithCallbacks(trigger,
												new NotifyListenersTask(pt, trigger, false, direction), this);
								return;
							} else {
								// Trigger gone or hidden, so the next trigger gets a chance.
								continue;
							}
						} else {
							continue;
						}
					} else {
						// leaving the popup's first component goes back to the trigger;
						// leaving the component after the trigger enters the popup at its last component.
						if (owner.isFirstInPopup(pt, origin, popupContext)) {
							// the trigger
							DeflectingKeyboardFocusManager.focusComponentWithCallbacks(pt.getTrigger(),
									new NotifyListenersTask(pt, pt.getTrigger(), false, direction), this);
							return;
						} else {
							Component trigger = pt.getTrigger();
							// Only the component right after the trigger enters the popup
							// backward; other origins fall through to the next trigger.
							if (trigger != null
									&& trigger.isShowing()
									&& origin == triggerContext.policy.getComponentAfter(
											triggerContext.container, trigger)) {
								// the last item in the popup
								Component popTarg = popupContext.policy.getLastComponent(pt.getPopup());
								if (popTarg != null) {
									DeflectingKeyboardFocusManager
											.focusComponentWithCallbacks(popTarg,
													new NotifyListenersTask(pt, popTarg, true, direction), this);
									return;
								}
							}
						}
					}
				}
			}
		}
		// No trigger moved focus, so traversal passes to the rest of the deflector chain.
		onDone.run();
	}
}
