package org.dranovex.asaf;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;
import org.dranovex.asaf.task.Task;

/**
 * An action of the main menu or toolbar, contributed as a DS component with the properties
 * action.name, action.menu.path, action.menu.priority, action.group and action.toolbar.priority.
 * Its enabled state is asked from isEnabled() whenever a menu opens or the selected tab changes.
 */
public abstract class AppAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * DS activate method; also called by actions built with new.
	 */
	protected void activate(ComponentContext ctx, Map<String, Object> properties) {
		Object name = properties.get("action.name");
		if (name != null)
			putValue(ACTION_COMMAND_KEY, name.toString());
	}

	public abstract Task<?, ?> processAction(ActionEvent e);

	/**
	 * Runs processAction on the Swing thread and executes the task it returns.
	 */
	public void actionPerformed(final ActionEvent e) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					actionPerformed(e);
				}
			});
			return;
		}
		Task<?, ?> task = processAction(e);
		if (task != null)
			task.execute();
	}
}
