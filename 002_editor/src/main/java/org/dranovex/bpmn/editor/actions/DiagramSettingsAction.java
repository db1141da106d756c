/*
 * Settings-menu action that opens the shared BPMNEditorDialog instance on its diagramSettings
 * page. It keeps the inherited isEnabled.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;

@Component(properties = { "action.name:String=diagramSettings", "action.group:String=file",
		"action.menu.priority:Integer=110", "action.menu.path:String=settings#800::dranovex#600" }, provide = AppAction.class)
public class DiagramSettingsAction extends AppAction {

	private static final long serialVersionUID = -1464757150578123068L;

	public Task<?, ?> processAction(ActionEvent evt) {
		// The dialog does the work, so null is returned and no Task is started.
		BPMNEditorDialog.getInstance().show(false, null, "diagramSettings");
		return null;
	}

}
