/*
 * Settings-menu action that opens the shared BPMNEditorDialog on its elementStyles page. It is
 * enabled only while a BPMN diagram tab is selected.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.editor.views.BPMNFileTab;

@Component(properties = { "action.name:String=elementStyles", "action.group:String=file",
		"action.menu.priority:Integer=100", "action.menu.path:String=settings#800::dranovex#600" }, provide = AppAction.class)
public class ElementStylesAction extends AppAction {

	private static final long serialVersionUID = 3286844311379446571L;

	@Override
	public boolean isEnabled() {
		// Disabled when asaf.shutdown.mode is 0, 3 or 6. An absent or non-integer property gives
		// -1 and falls through to the tab check.
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (shutdownMode == 0 || shutdownMode == 6 || shutdownMode == 3)
			return false;

		FileTab selectedTab = ASAF.getSelectedFileTab();
		// instanceof is false for null, so having no selected tab also disables the action.
		return selectedTab instanceof BPMNFileTab;
	}

	public Task<?, ?> processAction(ActionEvent evt) {
		BPMNEditorDialog.getInstance().show("reset", null, "elementStyles");
		return null;
	}

}
