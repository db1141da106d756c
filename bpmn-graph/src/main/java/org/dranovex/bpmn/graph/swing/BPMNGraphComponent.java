package org.dranovex.bpmn.graph.swing;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import com.mxgraph.swing.handler.mxGraphHandler;
import com.mxgraph.swing.util.mxGraphActions;

import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.swing.GraphComponent;

/**
 * The component of a diagram that the user edits: shapes are selected, moved and resized, joined
 * by dragging from the middle of one to another, renamed in place (double click), and the Delete
 * key removes the selection.
 */
public class BPMNGraphComponent extends GraphComponent {

	private static final long serialVersionUID = 1L;

	public BPMNGraphComponent(BPMNGraph graph) {
		super(graph);
		// a copy would share its element of the model with the original
		mxGraphHandler handler = getGraphHandler();
		handler.setCloneEnabled(false);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		getActionMap().put("delete", mxGraphActions.getDeleteAction());
	}

	@Override
	public BPMNGraph getGraph() {
		return (BPMNGraph) graph;
	}
}
