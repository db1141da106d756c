package org.dranovex.graph.view;

import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;
import java.util.Map;

import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxStyleUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import org.w3c.dom.Element;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * Shows one diagram (a layer of the shared GraphModel) of a BPMN file. The BPMN styles are the
 * named styles of its stylesheet; a cell's style starts with one of their names.
 */
public class Graph extends mxGraph {

	static {
		BPMNShapes.register();
		// Cells are dragged as references within the program, not serialized (their values are
		// elements of the model). The flavor names its class, which is looked up through the
		// thread's context class loader: under OSGi that must be this bundle's.
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(Graph.class.getClassLoader());
		try {
			mxGraphTransferable.dataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + "; class="
					+ mxGraphTransferable.class.getName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	private String mode;

	public Graph(GraphModel model) {
		super(model);
		setHtmlLabels(false);
		setAllowDanglingEdges(false);
		setCellsDisconnectable(false);
	}

	@Override
	public GraphModel getModel() {
		return (GraphModel) model;
	}

	/**
	 * "runtime" shows a diagram that may not be changed (a running process instance).
	 */
	public void setMode(String mode) {
		this.mode = mode;
		setCellsLocked("runtime".equals(mode));
	}

	public Definitions getBpmnModel() {
		return getModel().getBpmnModel();
	}

	/**
	 * Of the diagrams (layers) only this graph's own is visible.
	 */
	@Override
	public boolean isCellVisible(Object cell) {
		Object root = model.getRoot();
		if (cell != root && model.getParent(cell) == root) {
			return cell == ((defaultParent != null) ? defaultParent : model.getChildAt(root, 0));
		}
		return super.isCellVisible(cell);
	}

	/**
	 * The label: the name of a model element (the text of an annotation), "" for a diagram.
	 */
	/**
	 * Shows the given diagram (a layer of the model).
	 */
	@Override
	public void setDefaultParent(Object value) {
		super.setDefaultParent(value);
		view.clear(model.getRoot(), true, true);
		view.validate();
	}

	@Override
	public String convertValueToString(Object cell) {
		Object value = model.getValue(cell);
		if (value instanceof XMLComplexElement) {
			for (String name : new String[] { "name", "text" }) {
				XMLElement label = ((XMLComplexElement) value).get(name);
				if (label != null && !label.toValue().isEmpty())
					return label.toValue();
			}
			return "";
		}
		return (value == null || value instanceof Element) ? "" : value.toString();
	}

	/**
	 * The style name a cell's style starts with ("task", "gateway", ...), or null.
	 */
	public static String getBaseStyle(String style) {
		String name = mxStyleUtils.getStylename(style);
		return name.isEmpty() ? null : name;
	}

	/**
	 * A flow node lacking the sequence flows BPMN asks for: no incoming one (except start and
	 * boundary events) or no outgoing one (except end events).
	 */
	@Override
	public String getCellValidationError(Object cell) {
		String base = getBaseStyle(model.getStyle(cell));
		StringBuilder warning = new StringBuilder();
		if (base != null && model.isVertex(cell) && FLOW_NODES.contains("," + base + ",")) {
			int in = 0, out = 0;
			for (int i = 0; i < model.getEdgeCount(cell); i++) {
				Object edge = model.getEdgeAt(cell, i);
				if ("sequenceFlow".equals(getBaseStyle(model.getStyle(edge)))) {
					if (model.getTerminal(edge, false) == cell)
						in++;
					if (model.getTerminal(edge, true) == cell)
						out++;
				}
			}
			if (in == 0 && !base.equals("startEvent") && !base.equals("boundaryEvent"))
				warning.append("No incoming sequence flow\n");
			if (out == 0 && !base.equals("endEvent"))
				warning.append("No outgoing sequence flow\n");
		}
		String error = super.getCellValidationError(cell);
		if (error != null)
			warning.append(error);
		return (warning.length() > 0) ? warning.toString() : null;
	}

	private static final String FLOW_NODES = ",task,subProcess,callActivity,startEvent,endEvent,intermediateEvent,boundaryEvent,gateway,";

	@Override
	protected mxStylesheet createStylesheet() {
		mxStylesheet sheet = new mxStylesheet();
		Map<String, Object> vertex = sheet.getDefaultVertexStyle();
		vertex.put(mxConstants.STYLE_FILLCOLOR, "#FFFFFF");
		vertex.put(mxConstants.STYLE_STROKECOLOR, "#000000");
		vertex.put(mxConstants.STYLE_FONTCOLOR, "#000000");
		vertex.put(mxConstants.STYLE_FONTSIZE, 11);
		vertex.put(mxConstants.STYLE_WHITE_SPACE, "wrap");
		// mxGraph.getConnectionPoint reads both for fixed connection points
		vertex.put(mxConstants.STYLE_FLIPH, "0");
		vertex.put(mxConstants.STYLE_FLIPV, "0");
		Map<String, Object> edge = sheet.getDefaultEdgeStyle();
		edge.put(mxConstants.STYLE_STROKECOLOR, "#000000");
		edge.put(mxConstants.STYLE_FONTCOLOR, "#000000");
		edge.put(mxConstants.STYLE_FONTSIZE, 11);
		edge.put(mxConstants.STYLE_ENDARROW, mxConstants.ARROW_BLOCK);
		edge.remove(mxConstants.STYLE_EDGE);
		edge.remove(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR);
		put(sheet, "task", "shape=bpmnActivity;svgShape=rectangle;rounded=1;arcSize=10");
		put(sheet, "subProcess", "shape=bpmnActivity;svgShape=rectangle;rounded=1;arcSize=6");
		put(sheet, "callActivity", "shape=bpmnActivity;svgShape=rectangle;rounded=1;arcSize=10;strokeWidth=3");
		String below = ";verticalLabelPosition=bottom;verticalAlign=top;whiteSpace=nowrap";
		put(sheet, "startEvent", "shape=bpmnEvent;svgShape=ellipse;perimeter=ellipsePerimeter" + below);
		put(sheet, "endEvent", "shape=bpmnEvent;svgShape=ellipse;perimeter=ellipsePerimeter;strokeWidth=3;bpmnThrow=1" + below);
		put(sheet, "intermediateEvent", "shape=bpmnEvent;svgShape=doubleEllipse;perimeter=ellipsePerimeter" + below);
		put(sheet, "boundaryEvent", "shape=bpmnEvent;svgShape=doubleEllipse;perimeter=ellipsePerimeter" + below);
		put(sheet, "gateway", "shape=bpmnGateway;svgShape=rhombus;perimeter=rhombusPerimeter" + below);
		put(sheet, "dataObject", "shape=bpmnDataObject;svgShape=rectangle" + below);
		put(sheet, "dataStore", "shape=cylinder" + below);
		put(sheet, "textAnnotation", "shape=bpmnAnnotation;svgShape=rectangle;fillColor=none;strokeColor=#000000;align=left;spacingLeft=6;strokeOpacity=100");
		put(sheet, "group", "rounded=1;arcSize=4;dashed=1;dashPattern=8 3 2 3;fillColor=none;verticalAlign=top");
		put(sheet, "pool", "shape=swimlane;fontStyle=1");
		put(sheet, "lane", "shape=swimlane;fontStyle=0");
		put(sheet, "sequenceFlow", "endArrow=block;endFill=1");
		put(sheet, "messageFlow", "dashed=1;dashPattern=6 3;startArrow=oval;startFill=0;endArrow=block;endFill=0");
		put(sheet, "association", "dashed=1;dashPattern=2 3;endArrow=none");
		put(sheet, "dataAssociation", "dashed=1;dashPattern=2 3;endArrow=open");
		return sheet;
	}

	private static void put(mxStylesheet sheet, String name, String style) {
		Map<String, Object> map = new Hashtable<String, Object>();
		for (String pair : style.split(";")) {
			int i = pair.indexOf('=');
			map.put(pair.substring(0, i), pair.substring(i + 1));
		}
		sheet.putCellStyle(name, map);
	}
}
