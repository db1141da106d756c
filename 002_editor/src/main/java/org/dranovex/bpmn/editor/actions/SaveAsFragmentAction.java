/*
 * Saves the diagram of the selected BPMN tab as a reusable fragment. It writes a .bpmn file into
 * the fragments directory and a PNG snapshot beside it, then adds that snapshot to the palette's
 * fragments section. isEnabled checks a shutdown-mode system property and the type of the selected
 * tab. processAction refuses tabs with more than one graph component and shows a chooser limited
 * to the fragments directory. It then encodes the model to XML, renders the image and registers it
 * with the palette.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import com.mxgraph.util.mxCellRenderer;
import com.mxgraph.util.mxUtils;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.editor.views.PaletteView;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.util.Constants;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;

@Component(properties = { "action.name:String=saveAsFragment", "action.group:String=file",
		"action.menu.priority:Integer=450", "action.menu.path:String=file#100" }, provide = AppAction.class)
public class SaveAsFragmentAction extends SaveAsAction {

	private static final long serialVersionUID = -2574094751005040942L;

	public SaveAsFragmentAction() {
	}

	// Enabled only when the "asaf.shutdown.mode" system property is not 0, 3 or 6 and the selected
	// tab is a BPMNFileTab. An unset or non-numeric property reads as -1, which enables the
	// action.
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
			// A fragment holds a single diagram, so with two or more graph components the user is
			// warned and nothing is written.
			if (((BPMNFileTab) currentFileTab).getGraphComponentCount() > 1) {
				JOptionPane.showMessageDialog(null,
						ResourceMap.getString("warningCannotSaveMultiDiagramAsFragment.text"),
						ResourceMap.getString("warning.Dialog.title"), JOptionPane.WARNING_MESSAGE);
				return null;
			}

			final String fragmentsDir = Constants.DRANOVEX_FRAGMENTS_DIR;

			// Restricts the chooser to the fragments directory
			FileSystemView fsv = new FileSystemView() {
				@Override
				public File createNewFolder(File containingDir) throws IOException {
					// Folder creation is overridden to create nothing and return null.
					return null;
				}

				@Override
				public File getHomeDirectory() {
					return this.createFileObject(fragmentsDir);
				}

				@Override
				public Boolean isTraversable(File f) {
					// Only a file whose absolute path string equals fragmentsDir counts as
					// traversable, so the chooser cannot browse into other folders.
					return f.getAbsolutePath().equals(fragmentsDir);
				}

				@Override
				public File[] getRoots() {
					return new File[] { new File(fragmentsDir) };
				}
			};

			JFileChooser fileChooser;

			fileChooser = new JFileChooser(fragmentsDir, fsv);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new DefaultFileFilter(".bpmn",
					"OMG BPMN 2.0 " + ResourceMap.getString("file.Label.text") + " (.bpmn)"));

			int rc = fileChooser.showSaveDialog(null);
			if (rc != JFileChooser.APPROVE_OPTION)
				return null;

			// getValidFileName is inherited from SaveAsAction; a null result ends the action
			// before anything is written.
			String filename = getValidFileName(currentFileTab, fileChooser);
			if (filename == null)
				return null;

			try {
				BPMNGraphComponent graphComponent = (BPMNGraphComponent) ((BPMNFileTab) currentFileTab)
						.getGraphComponent();
				BPMNGraph graph = graphComponent.getGraph();
				BPMNCodec codec = new BPMNCodec(graph);
				Definitions definitions = graph.getBpmnModel();
				// The exporter fields are set on the live model before encoding, so they appear in
				// the file and stay on the in-memory model afterwards.
				definitions.setExporter("Dranovex BPMN Editor");
				definitions.setExporterVersion("5.3");

				mxUtils.writeFile(XMLModelUtils.getXml(codec.encode().getDocumentElement()), filename);

				// A null image skips both the PNG and the palette update, which leaves only the
				// .bpmn file on disk.
				BufferedImage image = mxCellRenderer.createBufferedImage(graph, null, 1, null,
						graphComponent.isAntiAlias(), null, graphComponent.getCanvas());

				if (image != null) {
					// The PNG path replaces the text after the last dot, e.g. "/frag/order.bpmn"
					// gives "/frag/order.png".
					String fragmentImage = filename.substring(0, filename.lastIndexOf("."));
					fragmentImage = fragmentImage + ".png";
					ImageIO.write(image, "png", new File(fragmentImage));

					PaletteView paletteView = (PaletteView) ASAF.getDockController().getSingleDockable("palette");
					paletteView.getFragmentsPalette().addFragmentTemplate(new File(fragmentImage));
					// The palette is revalidated so the newly added template is laid out and
					// shown.
					paletteView.getFragmentsPalette().revalidate();
				}
			} catch (Exception e) {
				// The .bpmn file may already be written when a later step fails; the error is
				// printed and shown, and the action still returns null.
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), ResourceMap.getString("App.title"),
						JOptionPane.ERROR_MESSAGE);
			}

		}
		return null;
	}
}
