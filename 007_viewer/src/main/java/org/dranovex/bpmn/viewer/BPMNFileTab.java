package org.dranovex.bpmn.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import com.mxgraph.util.mxUtils;

import org.w3c.dom.Element;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.FileTab;
import org.dranovex.graph.io.bpmn.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.view.Graph;

/**
 * Shows the diagrams of a BPMN file, one tab per diagram when it has several, under a toolbar
 * with the viewer's actions.
 */
public class BPMNFileTab extends FileTab {

	private static final String[][] TOOLBARS = {
			{ "fontStyleBold", "fontStyleItalic", "taskLabelLeft", "taskLabelCenter", "taskLabelRight", "labelWrap",
					"noLabelWrap", "fillColor", "stroke", "fontColor", "labelFill", "labelBorder", "gradient",
					"background" },
			{ "zoomIn", "zoomOut", "zoomActual", "fitPage", "fitWidth", "fitHeight", "pageSetup", "printDiagram",
					"rulers", "grid", "validate" } };

	private final List<GraphComponent> graphComponents = new ArrayList<GraphComponent>();

	/** The diagrams' tabs at the bottom, when the file has several diagrams. */
	protected JTabbedPane diagrams;

	private JButton rulersBtn;

	private JButton gridBtn;

	private JButton validateBtn;

	/**
	 * Called by File > Open with the file to show.
	 */
	public BPMNFileTab(File file, boolean newFile, boolean readOnly) {
		super(file, (Icon) null, newFile);
		Graph graph = createGraph(new GraphModel(null));
		try (InputStream in = read(file, newFile)) {
			new BPMNCodec(graph).decode(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		GraphModel model = graph.getModel();
		Object root = model.getRoot();
		for (int i = 0; i < model.getChildCount(root); i++) {
			Graph diagram = (i == 0) ? graph : createGraph(model);
			diagram.setDefaultParent(model.getChildAt(root, i));
			graphComponents.add(showDiagram(diagram));
		}
		JPanel toolbars = new JPanel(new GridLayout(TOOLBARS.length, 1));
		for (String[] names : TOOLBARS) {
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			for (String name : names) {
				Action action = ASAF.getAction(name);
				if (action == null)
					continue;
				JButton button = toolbar.add(action);
				// it acts on this tab, which is the selected one when it is clicked
				button.setEnabled(true);
				button.setToolTipText((String) action.getValue(Action.NAME));
				if (name.equals("rulers"))
					rulersBtn = button;
				else if (name.equals("grid"))
					gridBtn = button;
				else if (name.equals("validate"))
					validateBtn = button;
			}
			toolbars.add(toolbar);
		}
		// the toolbars do not keep the views beside the tab from their room
		toolbars.setMinimumSize(new Dimension(0, 0));
		if (validateBtn != null && "1".equals(Constants.SETTINGS.getProperty("showWarning", "0"))) {
			validateBtn.setSelected(true);
			validateBtn.putClientProperty("Nimbus.State", "MouseOver");
		}
		JPanel content = new JPanel(new BorderLayout());
		content.add(toolbars, BorderLayout.NORTH);
		if (graphComponents.size() == 1) {
			content.add(graphComponents.get(0), BorderLayout.CENTER);
		} else {
			diagrams = new JTabbedPane(JTabbedPane.BOTTOM);
			for (GraphComponent gc : graphComponents) {
				Element element = (Element) model.getValue(gc.getGraph().getDefaultParent());
				diagrams.addTab(element.hasAttribute("name") ? element.getAttribute("name") : gc.getName(), gc);
			}
			content.add(diagrams, BorderLayout.CENTER);
		}
		add(content);
	}

	/**
	 * The file's content, read by the constructor.
	 */
	protected InputStream read(File file, boolean newFile) throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * The graph of a diagram of the file's model, made by the constructor.
	 */
	protected Graph createGraph(GraphModel model) {
		return new Graph(model);
	}

	/**
	 * The component of a diagram, made by the constructor: read-only in the viewer.
	 */
	protected GraphComponent createGraphComponent(Graph graph) {
		GraphComponent gc = new GraphComponent(graph);
		gc.setNavigationMode(true);
		return gc;
	}

	/**
	 * A view of one diagram, on pages as the diagram gives them.
	 */
	private GraphComponent showDiagram(Graph graph) {
		GraphComponent gc = createGraphComponent(graph);
		gc.setToolTips(true);
		gc.setPageFormat(graph.getModel().getPageFormat());
		Element diagram = (Element) graph.getModel().getValue(graph.getDefaultParent());
		gc.setHorizontalPageCount(Integer.parseInt(diagram.getAttribute("horizontalCount")));
		gc.setVerticalPageCount(Integer.parseInt(diagram.getAttribute("verticalCount")));
		gc.getViewport().setOpaque(true);
		gc.getViewport().setBackground(mxUtils.parseColor(diagram.getAttribute("background")));
		gc.validateGraph();
		return gc;
	}

	/**
	 * The component of the diagram shown.
	 */
	public GraphComponent getGraphComponent() {
		return graphComponents.get((diagrams == null) ? 0 : diagrams.getSelectedIndex());
	}

	public List<GraphComponent> getGraphComponents() {
		return graphComponents;
	}

	public JButton getRulersBtn() {
		return rulersBtn;
	}

	public JButton getGridBtn() {
		return gridBtn;
	}

	public JButton getValidateBtn() {
		return validateBtn;
	}
}
