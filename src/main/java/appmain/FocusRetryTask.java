/*
 * Polls once per event-queue turn until no focus owner is pending, then retries deflectFocus;
 * after 1000 polls it stops waiting and calls deflectFocusNow without deferral.
 */
package appmain;

import java.awt.Component;

import javax.swing.SwingUtilities;

class FocusRetryTask implements Runnable {
	int attempts;
	final Component[] components;

	FocusRetryTask(Component[] components) {
		this.components = components;
		this.attempts = 0;
	}

	@Override
	public void run() {
		if (DeflectingKeyboardFocusManager.pendingFocusOwner == null) {
			DeflectingKeyboardFocusManager.deflectFocus(components);
		} else {
			attempts++;
			if (attempts < 1000) {
				SwingUtilities.invokeLater(this);
			} else {
				DeflectingKeyboardFocusManager.deflectFocusNow(false, components);
			}
		}
	}
}
