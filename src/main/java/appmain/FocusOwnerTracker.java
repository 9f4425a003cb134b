package appmain;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.ref.WeakReference;

/**
 * Keeps pendingFocusOwner set while a component recorded as most recent focus owner has not yet
 * received focus.
 */
class FocusOwnerTracker implements MostRecentFocusListener {
	Runnable pendingTask = null;

	@Override
	public void focusOwnerChanged(Object key, Object value) {
		// Map values are weak references; a removed or cleared value counts as null.
		Component c = value == null ? null : (Component) ((WeakReference) value).get();
		onFocusOwnerChanged(c);
	}

	private void onFocusOwnerChanged(Component c) {
		if (c == null) {
			DeflectingKeyboardFocusManager.pendingFocusOwner = null;
			pendingTask = null;
			return;
		}
		// The component already has focus, so nothing is pending.
		if (c.isFocusOwner()) {
			DeflectingKeyboardFocusManager.pendingFocusOwner = null;
			pendingTask = null;
			return;
		}
		// A repeated update for the same pending component queues no second FocusOwnerUpdate.
		if (DeflectingKeyboardFocusManager.pendingFocusOwner == c) {
			return;
		}
		// remember the component that is about to receive focus,
		// so that other focus requests can wait until it has it.
		DeflectingKeyboardFocusManager.pendingFocusOwner = c;
		FocusOwnerUpdate update = new FocusOwnerUpdate(this);
		EventQueue.invokeLater(update);
		pendingTask = update;
	}
}
