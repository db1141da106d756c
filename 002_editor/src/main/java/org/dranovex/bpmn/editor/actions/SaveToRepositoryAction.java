/*
 * Sends the model of the selected BPMN tab to the repository through the shared BPMNEditorDialog.
 * It first requires an open database connection and warns the user if there is none.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.editor.views.BPMNFileTab;

@Component(properties = { "action.name:String=saveToRepo", "action.group:String=file",
		"action.menu.priority:Integer=460", "action.menu.path:String=file#100",
		"action.toolbar.priority:Integer=250" }, provide = AppAction.class)
public class SaveToRepositoryAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	public SaveToRepositoryAction() {
	}

	// Enabled for a selected BPMN tab unless the shutdown mode is 0, 3 or 6.
	public boolean isEnabled() {
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (shutdownMode != 0 && shutdownMode != 6 && shutdownMode != 3) {
			return ASAF.getSelectedFileTab() instanceof BPMNFileTab;
		}
		return false;
	}

	public Task<?, ?> processAction(ActionEvent evt) {
		// Without a database connection the user is told to connect first, and no dialog opens.
		if (ASAF.getDBConnection() == null) {
			JOptionPane
					.showMessageDialog(null, ResourceMap.getString("connectRepoFirst.text"),
							ResourceMap.getString("repoNotConnected.text"), JOptionPane.WARNING_MESSAGE);
			return null;
		}

		FileTab currentFileTab = ASAF.getSelectedFileTab();
		if (currentFileTab instanceof BPMNFileTab) {
			// The dialog is opened in its "saveToRepository" mode with the tab's model; a non-BPMN
			// tab does nothing.
			BPMNEditorDialog.getInstance().show(false, "save.Button.text",
					((BPMNFileTab) currentFileTab).getBpmnModel(), "saveToRepository");
		}
		return null;
	}
}
