/*
 * Writes the selected BPMN diagram to PNG next to its model file without asking for a name. It
 * asks for confirmation only when the target already exists. The scale depends on a settings flag,
 * and subprocess images may also be written. A message afterwards lists every file that was saved.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.util.GraphUtils;
import org.dranovex.graph.view.Graph;

@Component(properties = { "action.name:String=saveAsPNG", "action.group:String=file",
		"action.toolbar.priority:Integer=220" }, provide = AppAction.class)
public class SaveAsPNGAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	// The constructor passes activate the same properties that the @Component annotation declares,
	// so the action is configured even when it is built directly.
	public SaveAsPNGAction() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("action.name", "saveAsPNG");
		properties.put("action.group", "file");
		properties.put("action.toolbar.priority", 220);
		activate(null, properties);
	}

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

			String lastModelName = currentFileTab.getAbsolutePath();
			// No dialog: the output path comes from the model path, e.g. "/m/order.bpmn" gives
			// "/m/order.png". Without a dot in the file name, ".png" is added to the whole path and
			// no overwrite check is made.
			if (lastModelName.lastIndexOf('.') > lastModelName.lastIndexOf(File.separatorChar)) {
				if (lastModelName.endsWith(".bpmn20.xml")) {
					lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf(".bpmn20.xml"));
					lastModelName += ".png";
				} else {
					lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf("."));
					lastModelName += ".png";
				}
				File outFile = new File(lastModelName);
				if (outFile.exists()) {
					// A null result from showFileExistsDialog means the user declined to
					// overwrite, so nothing is written.
					if (showFileExistsDialog(currentFileTab, outFile) == null) {
						return null;
					}
				}
			} else {
				lastModelName += ".png";
			}

			Graph graph = graphComponent.getGraph();
			// Scale is 1 unless exportImageResolution is "1"; in that case it is the current view
			// zoom.
			double scale = 1;
			if ("1".equals(Constants.SETTINGS.getProperty("exportImageResolution", "0"))) {
				scale = graph.getView().getScale();
			}
			
			List<String> savedFiles = GraphUtils.saveProcessImages(graphComponent, lastModelName, "png", scale, null,
					"1".equals(Constants.SETTINGS.getProperty("exportSubProcessImage", "1")));
			
			String fileList = "";
			// With several saved files, each is wrapped in brackets on its own line and the
			// trailing newline is cut, e.g. "[a.png]\n[b.png]".
			if (savedFiles.size() > 1) {
				for (String file : savedFiles) {
					fileList += "[" + file + "]" + "\n";
				}
				fileList = fileList.substring(0, fileList.length() - 1);
				JOptionPane.showMessageDialog(graphComponent, "The png files are saved! \n" + fileList);
				return null;
			}

			// Otherwise the message names the computed output path rather than an entry from
			// savedFiles.
			JOptionPane.showMessageDialog(graphComponent, "The png file is saved! \n [" + lastModelName + "]");

		}
		return null;
	}
}
