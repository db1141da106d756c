/*
 * Exports the selected BPMN diagram as an OpenDocument Text file. It proposes the model's name
 * without its extension in the model's folder and offers only the .odt filter. After the user
 * approves and the name is validated, BPMNEditorUtils.createODTFile writes the file.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.utils.BPMNEditorUtils;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;

@Component(properties = { "action.name:String=saveAsODT", "action.group:String=file",
		"action.menu.priority:Integer=440", "action.menu.path:String=file#100",
		"action.toolbar.priority:Integer=240" }, provide = AppAction.class)
public class SaveAsODTAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	public SaveAsODTAction() {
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

		FileTab currentFileTab = ASAF.getSelectedFileTab();

		if (currentFileTab instanceof BPMNFileTab) {
			BPMNGraphComponent graphComponent = (BPMNGraphComponent) ((BPMNFileTab) currentFileTab).getGraphComponent();

			JFileChooser fileChooser = new JFileChooser(currentFileTab.getFile().getParentFile());
			fileChooser.setAcceptAllFileFilterUsed(false);
			// "/m/order.bpmn20.xml" becomes "/m/order"; "/m/order.bpmn" becomes "/m/order".
			String lastModelName = currentFileTab.getAbsolutePath();
			if (lastModelName.endsWith(".bpmn20.xml")) {
				lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf(".bpmn20.xml"));
			} else if (lastModelName.lastIndexOf(".") > lastModelName.lastIndexOf(File.separator)) {
				lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf("."));
			}
			fileChooser.setSelectedFile(new File(lastModelName));

			DefaultFileFilter filter = new DefaultFileFilter(".odt",
					"OpenDocument Text " + ResourceMap.getString("file.Label.text") + " (.odt)");
			fileChooser.setFileFilter(filter);

			int rc = fileChooser.showSaveDialog(null);
			if (rc != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			// The chosen folder is remembered as soon as the dialog is approved, even if name
			// validation then aborts.
			ASAF.setLastOpenDir(fileChooser.getSelectedFile().getParent());

			String filename = getValidFileName(currentFileTab, fileChooser);
			if (filename == null)
				return null;

			// Writing the ODT file is entirely delegated; this action shows no message of its own
			// afterwards.
			BPMNEditorUtils.createODTFile(graphComponent, filename);
		}
		return null;
	}
}
