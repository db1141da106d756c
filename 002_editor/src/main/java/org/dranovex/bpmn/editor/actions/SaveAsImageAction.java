/*
 * Exports the selected BPMN diagram as an image in a format the user picks from the ImageIO reader
 * formats, with PNG preselected. The proposed file name comes from the model's path without its
 * extension. A background colour and a scale are then chosen, and the work is handed to
 * GraphUtils.saveProcessImages. A setting there can also write images of subprocesses.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.util.GraphUtils;
import org.dranovex.graph.view.Graph;

@Component(properties = { "action.name:String=saveAsImage", "action.group:String=file",
		"action.menu.priority:Integer=420", "action.menu.path:String=file#100" }, provide = AppAction.class)
public class SaveAsImageAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	public SaveAsImageAction() {
	}

	// Same gate as the other save actions: the shutdown mode must not be 0, 3 or 6, and a BPMN tab
	// must be selected.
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
			Graph graph = graphComponent.getGraph();

			JFileChooser fileChooser = new JFileChooser(currentFileTab.getFile().getParentFile());
			fileChooser.setAcceptAllFileFilterUsed(false);
			// Strips the extension for the proposed name, e.g. "/m/order.bpmn20.xml" and
			// "/m/order.bpmn" both give "/m/order". A dot that appears only in a directory name is
			// left alone, because it lies before the last separator.
			String lastModelName = currentFileTab.getAbsolutePath();
			if (lastModelName.endsWith(".bpmn20.xml")) {
				lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf(".bpmn20.xml"));
			} else if (lastModelName.lastIndexOf(".") > lastModelName.lastIndexOf(File.separator)) {
				lastModelName = lastModelName.substring(0, lastModelName.lastIndexOf("."));
			}
			fileChooser.setSelectedFile(new File(lastModelName));

			DefaultFileFilter filter = new DefaultFileFilter(".png",
					"PNG " + ResourceMap.getString("file.Label.text") + " (.png)");
			fileChooser.addChoosableFileFilter(filter);

			// Names are lowercased into a set so that "PNG" and "png" give one filter. PNG is
			// skipped in the loop because its filter was added first.
			String[] formats = ImageIO.getReaderFormatNames();
			HashSet<String> formatset = new HashSet<String>();
			for (int i = 0; i < formats.length; i++) {
				formatset.add(formats[i].toLowerCase());
			}
			Object[] fmts = formatset.toArray();

			for (int i = 0; i < fmts.length; i++) {
				String fmt = fmts[i].toString();
				if (!fmt.equalsIgnoreCase("png"))
					fileChooser.addChoosableFileFilter(new DefaultFileFilter("." + fmt,
							fmt.toUpperCase() + " " + ResourceMap.getString("file.Label.text") + " (." + fmt + ")"));
			}
			fileChooser.setFileFilter(filter);

			int rc = fileChooser.showSaveDialog(null);
			if (rc != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			// The last directory is stored before the name is validated, so it updates even if
			// getValidFileName then returns null.
			ASAF.setLastOpenDir(fileChooser.getSelectedFile().getParent());

			String filename = getValidFileName(currentFileTab, fileChooser);
			if (filename == null)
				return null;
			
			// The format is the text after the last dot, e.g. "order.jpg" gives "jpg".
			String format = filename.substring(filename.lastIndexOf('.') + 1);

			Color bg = null;
			// The transparency question is asked only for gif or png, because of short-circuit
			// evaluation. Yes keeps bg null; any other answer, and every other format, uses the
			// viewport background.
			if ((format.equalsIgnoreCase("gif") || format.equalsIgnoreCase("png")) && JOptionPane.showConfirmDialog(
					graphComponent, ResourceMap.getString("transparentBackground.text")) == JOptionPane.YES_OPTION) {
				bg = null;
			} else {
				bg = graphComponent.getViewport().getBackground();
			}

			// Scale stays 1 unless the exportImageResolution setting is "1"; in that case the
			// current zoom is used, e.g. 1.5.
			double scale = 1;
			if ("1".equals(Constants.SETTINGS.getProperty("exportImageResolution", "0"))) {
				scale = graph.getView().getScale();
			}

			GraphUtils.saveProcessImages(graphComponent, filename, format, scale, bg, "1".equals(
					Constants.SETTINGS.getProperty("exportSubProcessImage", "1")));
		}
		return null;
	}
}
