package org.dranovex.graph.model;

import java.awt.print.PageFormat;

import com.mxgraph.model.mxGraphModel;

import org.dranovex.graph.util.Constants;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * The cells of one BPMN file: each diagram is a layer (a child of the root) whose id is the
 * diagram's id, holding its pools, lanes, nodes and flows under their BPMN ids.
 */
public class GraphModel extends mxGraphModel {

	private PageFormat pageFormat = (PageFormat) Constants.PAGE_FORMAT.clone();

	private Definitions bpmnModel;

	public GraphModel(Object root) {
		super(root);
	}

	public PageFormat getPageFormat() {
		return pageFormat;
	}

	public void setPageFormat(PageFormat pageFormat) {
		this.pageFormat = pageFormat;
	}

	public Definitions getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(Definitions bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	/**
	 * True for the cell of a sub-process (expanded or not). The cell's style starts with the
	 * name of its BPMN style.
	 */
	public boolean isSubProcess(Object cell) {
		return hasBaseStyle(cell, "subProcess");
	}

	/**
	 * True for a pool's cell; false for null.
	 */
	public boolean isParticipant(Object cell) {
		return hasBaseStyle(cell, "pool");
	}

	public boolean isLane(Object cell) {
		return hasBaseStyle(cell, "lane");
	}

	private boolean hasBaseStyle(Object cell, String name) {
		String style = (cell == null) ? null : getStyle(cell);
		return style != null && (style.equals(name) || style.startsWith(name + ";"));
	}
}
