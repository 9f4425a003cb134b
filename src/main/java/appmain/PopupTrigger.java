/*
 * Pairs a trigger component with the popup it opens, holding both weakly so neither is kept alive
 * by the pairing. When the trigger stops showing, getTrigger searches visible windows for a single
 * showing JComponent with the same name and rebinds to it, moving the client property and
 * hierarchy listener over. The hierarchy listener calls refresh, which does only that lookup,
 * whenever the trigger's hierarchy changes.
 */
package appmain;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;

public class PopupTrigger {

	private WeakReference triggerRef;
	private WeakReference popupRef;
	HierarchyListener hierarchyListener;

	/**
	 * Stores itself on the popup and on the trigger, so traversal from either side finds it.
	 */
	public PopupTrigger(JComponent trigger, JComponent popup) {
		popupRef = new WeakReference(popup);
		popup.putClientProperty(PopupTriggerDeflector.popupTriggerKey, this);
		// Starts empty so that setTrigger's lookup finds no previous trigger to detach.
		triggerRef = new WeakReference(null);
		hierarchyListener = (e) -> refresh();
		setTrigger(trigger);
	}

	public JComponent getPopup() {
		return (JComponent) popupRef.get();
	}

	public void refresh() {
		getTrigger();
	}

	private void setTrigger(JComponent trg) {
		// false skips the name lookup, since resolveTrigger itself calls setTrigger and must not
		// recurse.
		JComponent oldTrg = resolveTrigger(false);
		if (oldTrg != null) {
			oldTrg.putClientProperty(PopupTriggerDeflector.popupTriggerKey, null);
			oldTrg.removeHierarchyListener(hierarchyListener);
		}
		triggerRef = new WeakReference(trg);
		if (trg != null) {
			trg.putClientProperty(PopupTriggerDeflector.popupTriggerKey, this);
			trg.addHierarchyListener(hierarchyListener);
		}
	}

	public JComponent getTrigger() {
		return resolveTrigger(true);
	}

	// a trigger that is no longer showing is replaced by the single showing component of the same name
	private JComponent resolveTrigger(boolean reconcileByName) {
		JComponent trg = (JComponent) triggerRef.get();
		if (reconcileByName && trg != null && !trg.isShowing()) {
			String name = trg.getName();
			Collection<Component> comps = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				if (w.isVisible()) {
					comps.addAll(WindowComponentFinder.find(w, name));
				}
			}
			for (Iterator<Component> iCandidate = comps.iterator(); iCandidate.hasNext();) {
				Component c = iCandidate.next();
				if (!c.isShowing() || !(c instanceof JComponent)) {
					iCandidate.remove();
				}
			}
			// No match or several matches leave the old hidden trigger bound; only exactly one
			// showing candidate replaces it.
			if (comps.size() == 1) {
				trg = (JComponent) comps.iterator().next();
				setTrigger(trg);
			}
		}
		return trg;
	}

	@Override
	public String toString() {
		return "PopupTrigger[ trigger=" + triggerRef.get() + ", popup=" + popupRef.get() + "]";
	}

	public boolean shouldTransferFocus() {
		JComponent trg = getTrigger();
		Boolean result = trg != null ? (Boolean) trg.getClientProperty(PopupTriggerDeflector.transferFocusKey) : null;
		// A missing property or trigger counts as false.
		return result != null ? result : false;
	}

}
