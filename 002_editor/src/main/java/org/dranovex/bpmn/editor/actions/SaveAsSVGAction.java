/*
 * Exports the selected BPMN diagram as SVG. On macOS a native FileDialog asks for the name and
 * existing files are checked here; other systems use a JFileChooser and getValidFileName. Either
 * way the proposed name is the model's name with its extension removed.
 * GraphUtils.saveProcessImages then writes the file at scale 1 with no background colour.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.SystemInfo;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.util.GraphUtils;

@Component(properties = { "action.name:String=saveAsSVG", "action.group:String=file",
		"action.menu.priority:Integer=430", "action.menu.path:String=file#100",
		"action.toolbar.priority:Integer=230" }, provide = AppAction.class)
public class SaveAsSVGAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	// The constructor passes activate the same properties that the @Component annotation declares.
	public SaveAsSVGAction() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("action.name", "saveAsSVG");
		properties.put("action.group", "file");
		properties.put("action.menu.path", "file#100");
		properties.put("action.menu.priority", 430);
		properties.put("action.toolbar.priority", 230);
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

			File svgFile = null;
			String filename = null;
			// macOS takes the native AWT dialog branch; every other system uses the Swing chooser.
			if (SystemInfo.isMacOS()) {
				// Only the bare file name is used here, e.g. "order.bpmn" gives "order.svg"; a
				// name without a dot simply gets ".svg" appended.
				String fileName = currentFileTab.getFile().getName();
				if (fileName.endsWith(".bpmn20.xml")) {
					fileName = fileName.substring(0, fileName.lastIndexOf(".bpmn20.xml"));
				} else if (fileName.lastIndexOf(".") > -1) {
					fileName = fileName.substring(0, fileName.lastIndexOf("."));
				}
				fileName += ".svg";

				FileDialog fileDialog = new FileDialog((Frame) null, ResourceMap.getString("saveAs.Dialog.title"),
						FileDialog.SAVE);
				fileDialog.setDirectory(currentFileTab.getFile().getParent());
				fileDialog.setFile(fileName);
				fileDialog.setVisible(true);

				String folder = fileDialog.getDirectory();
				fileName = fileDialog.getFile();
				// Both values are null when the dialog is cancelled, which leaves svgFile null and
				// ends the action.
				if (folder != null && fileName != null) {
					// The path joins the dialog's folder and name with the platform separator.
					svgFile = new File(folder + System.getProperty("file.separator") + fileName);
				}
				if (svgFile == null) {
					return null;
				}
				ASAF.setLastOpenDir(folder);

				// This branch checks for overwriting here because it never reaches
				// getValidFileName; fileExist is the same path as svgFile.
				if (svgFile.exists()) {
					File fileExist = new File(folder + System.getProperty("file.separator") + fileName);
					if (showFileExistsDialog(currentFileTab, fileExist) == null) {
						return null;
					}
				}

				filename = svgFile.getAbsolutePath();
			} else {
				// "/m/order.bpmn20.xml" and "/m/order.bpmn" both give "/m/order"; a dot only in a
				// directory name is kept.
				String lastModelName = currentFileTab.getAbsolutePath();

				if (lastModelName.endsWith(".bpmn20.xml")) {
					lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf(".bpmn20.xml"));
				} else if (lastModelName.lastIndexOf(".") > lastModelName.lastIndexOf(File.separator)) {
					lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf("."));
				}

				JFileChooser fileChooser = new JFileChooser(currentFileTab.getFile().getParentFile());
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setSelectedFile(new File(lastModelName));

				DefaultFileFilter filter = new DefaultFileFilter(".svg",
						"SVG " + ResourceMap.getString("file.Label.text") + " (.svg)");
				fileChooser.setFileFilter(filter);

				int rc = fileChooser.showSaveDialog(null);
				if (rc != JFileChooser.APPROVE_OPTION)
					return null;

				ASAF.setLastOpenDir(fileChooser.getSelectedFile().getParent());

				filename = getValidFileName(currentFileTab, fileChooser);
				if (filename == null)
					return null;
			}

			// SVG always uses scale 1 and a null background; the exportImageResolution setting is
			// not read on this path.
			GraphUtils.saveProcessImages(graphComponent, filename, "svg", 1, null, "1".equals(
					Constants.SETTINGS.getProperty("exportSubProcessImage", "1")));
		}
		return null;
	}
}
