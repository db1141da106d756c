package org.dranovex.bpmn.editor.views;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import com.mxgraph.swing.mxGraphOutline;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource.mxIEventListener;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.swing.BPMNGraphComponent;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.dranovex.model.util.XMLModelUtils;

/**
 * The editor's tab: the viewer's tab (toolbars, one tab per diagram) whose diagrams the user
 * edits, one BPMNGraphComponent per diagram. Every change of the model marks it modified; it
 * saves the file through BPMNCodec; a new file starts as an empty process diagram. Its outline is
 * the selected diagram's. A double click on a business rule task or a data association opens its
 * page of the editor's dialog instead of the label editor.
 */
public class BPMNFileTab extends org.dranovex.bpmn.viewer.BPMNFileTab {

	private final Map<GraphComponent, mxGraphOutline> outlines = new HashMap<GraphComponent, mxGraphOutline>();

	/**
	 * Called by File > New (newFile) and File > Open.
	 */
	public BPMNFileTab(File file, boolean newFile, boolean readOnly) {
		super(file, newFile, readOnly);
		getGraphComponent().getGraph().getModel().addListener(mxEvent.CHANGE, new mxIEventListener() {
			public void invoke(Object sender, mxEventObject evt) {
				setModified(true);
			}
		});
		// the outline follows the diagram shown
		if (diagrams != null)
			diagrams.addChangeListener(e -> ASAF.fireViewEvent("selectFile", this));
	}

	@Override
	protected InputStream read(File file, boolean newFile) throws IOException {
		return newFile ? BPMNFileTab.class.getResourceAsStream("/org/dranovex/bpmn/editor/resources/new.bpmn")
				: super.read(file, newFile);
	}

	@Override
	protected Graph createGraph(GraphModel model) {
		return new BPMNGraph(model);
	}

	@Override
	protected GraphComponent createGraphComponent(Graph graph) {
		return new BPMNGraphComponent((BPMNGraph) graph) {
			private static final long serialVersionUID = 1L;

			@Override
			public void startEditingAtCell(Object cell, EventObject evt) {
				Object value = getGraph().getModel().getValue(cell);
				if (value instanceof BusinessRuleTask || value instanceof DataAssociation) {
					// the pages read the documents the definitions import (DMN decisions, the schemas
					// of the data) anew, relative to the file
					getBpmnModel().initImportedElements(getFile().getAbsoluteFile().getParent());
					BPMNEditorDialog.getInstance().show(false, value, ((XMLElement) value).toName());
					getGraph().refresh();
				} else {
					super.startEditingAtCell(cell, evt);
				}
			}
		};
	}

	public int getGraphComponentCount() {
		return getGraphComponents().size();
	}

	public Definitions getBpmnModel() {
		return getGraphComponent().getBpmnModel();
	}

	@Override
	public JComponent getOutline() {
		return outlines.computeIfAbsent(getGraphComponent(), mxGraphOutline::new);
	}

	/**
	 * Writes the whole file (every diagram) as BPMNCodec encodes it.
	 */
	@Override
	protected void save() {
		try {
			String xml = XMLModelUtils.getXml(new BPMNCodec((BPMNGraph) getGraphComponent().getGraph()).encode());
			Files.write(getFile().toPath(), xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getGraphComponent(), e.getMessage(), ResourceMap.getString("App.title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.save();
	}
}
