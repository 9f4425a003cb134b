/*
 * Callbacks for focus entering a trigger's popup or leaving it.
 */
package appmain;

import java.awt.Component;

public interface DeflectionListener {
	public void onEnter(PopupTrigger trigger, Component component, FocusDirection direction);

	public void onExit(PopupTrigger trigger, Component component, FocusDirection direction);
}
