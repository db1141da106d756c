/*
 * Opens the shared BPMNEditorDialog in its "taskPerformers" mode, passing the current database
 * connection. It is listed in the "db" action group under the settings menu path.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;

@Component(properties = { "action.name:String=taskPerformers", "action.group:String=db",
		"action.menu.priority:Integer=120", "action.menu.path:String=settings#800::dranovex#600" }, provide = AppAction.class)
public class TaskPerformersAction extends AppAction {

	private static final long serialVersionUID = 7635758394748397623L;

	public TaskPerformersAction() {
	}

	// No connection check is made here; whatever ASAF.getDBConnection returns is handed to the
	// dialog.
	public Task<?, ?> processAction(ActionEvent evt) {
		BPMNEditorDialog.getInstance().show(false, ASAF.getDBConnection(), "taskPerformers");
		return null;
	}
}
