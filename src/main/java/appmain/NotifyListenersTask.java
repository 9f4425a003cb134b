/*
 * Success callback of popup traversal that tells every registered DeflectionListener focus entered
 * or left a popup; a listener throwing an Exception is printed and the remaining listeners still
 * run.
 */
package appmain;

import java.awt.Component;

class NotifyListenersTask implements Runnable {
	PopupTrigger trigger;
	Component target;
	boolean entering;
	FocusDirection direction;

	public NotifyListenersTask(PopupTrigger trigger, Component target, boolean entering,
			FocusDirection direction) {
		this.trigger = trigger;
		this.entering = entering;
		this.target = target;
		this.direction = direction;
	}

	@Override
	public void run() {
		for (DeflectionListener li : PopupTriggerDeflector.listeners) {
			try {
				if (entering) {
					li.onEnter(trigger, target, direction);
				} else {
					li.onExit(trigger, target, direction);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
