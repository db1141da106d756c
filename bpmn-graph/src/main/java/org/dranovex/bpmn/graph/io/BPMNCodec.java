package org.dranovex.bpmn.graph.io;

import java.util.List;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxCellState;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.util.GraphUtils;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Reads a BPMN 2.0 file into an editor's graph (as the viewer's codec does) and writes the graph
 * back: the model as it stands, with every diagram of the file (the layers of the graph model that
 * all diagrams share) giving its shapes the bounds and its edges the waypoints that the graph
 * shows. What the file held beyond that is written as it was read.
 */
public class BPMNCodec extends org.dranovex.graph.io.bpmn.BPMNCodec {

	public static final String EXPORTER = "Dranovex BPMN Editor";

	public static final String EXPORTER_VERSION = "5.3";

	private final BPMNGraph graph;

	public BPMNCodec(BPMNGraph graph) {
		super(graph);
		this.graph = graph;
	}

	/**
	 * The BPMN 2.0 document of the whole file, with this editor as its exporter.
	 */
	public Document encode() {
		Definitions definitions = graph.getBpmnModel();
		definitions.setExporter(EXPORTER);
		definitions.setExporterVersion(EXPORTER_VERSION);
		Document doc = XMLModelUtils.createDocument();
		new BPMNModelCodec().encode(doc, definitions);
		Element root = doc.getDocumentElement();
		for (Element diagram : children(root, "BPMNDiagram"))
			root.removeChild(diagram);
		GraphModel model = graph.getModel();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			Object layer = model.getChildAt(model.getRoot(), i);
			// the edges' points as a graph shows the diagram at 100%
			Graph shown = new Graph(model);
			shown.setDefaultParent(layer);
			for (Object cell : GraphModel.getDescendants(model, layer)) {
				if (model.getValue(cell) instanceof XMLElement)
					update(shown, cell);
			}
			shown.setModel(new GraphModel(null));
			root.appendChild(doc.importNode((Element) model.getValue(layer), true));
		}
		return doc;
	}

	/**
	 * Writes the bounds of a shape (moving its label along) or the waypoints of an edge into its
	 * diagram element, where they differ from what it holds.
	 */
	private static void update(Graph graph, Object cell) {
		GraphModel model = graph.getModel();
		Element di = diagramElement(model, cell, true);
		if (di == null)
			return;
		if (model.isVertex(cell)) {
			mxPoint o = absolute(model, cell);
			mxGeometry g = model.getGeometry(cell);
			mxRectangle old = bounds(di);
			Element bounds = first(di, DC_NS, "Bounds");
			if (bounds == null)
				bounds = (Element) di.insertBefore(create(di, DC_NS, "dc", "Bounds"), di.getFirstChild());
			double[] values = { o.getX(), o.getY(), g.getWidth(), g.getHeight() };
			String[] names = { "x", "y", "width", "height" };
			for (int i = 0; i < 4; i++) {
				if (!bounds.hasAttribute(names[i]) || Math.abs(Double.parseDouble(bounds.getAttribute(names[i])) - values[i]) > 0.01)
					bounds.setAttribute(names[i], number(values[i]));
			}
			Element label = first(first(di, BPMNDI_NS, "BPMNLabel"), DC_NS, "Bounds");
			if (old != null && label != null) {
				label.setAttribute("x", number(Double.parseDouble(label.getAttribute("x")) + o.getX() - old.getX()));
				label.setAttribute("y", number(Double.parseDouble(label.getAttribute("y")) + o.getY() - old.getY()));
			}
		} else {
			mxCellState state = graph.getView().getState(cell);
			if (state == null || state.getAbsolutePoints() == null)
				return;
			List<mxPoint> points = state.getAbsolutePoints();
			List<Element> waypoints = children(di, "waypoint");
			boolean same = waypoints.size() == points.size();
			for (int i = 0; same && i < points.size(); i++) {
				same = Math.abs(Double.parseDouble(waypoints.get(i).getAttribute("x")) - points.get(i).getX()) < 1
						&& Math.abs(Double.parseDouble(waypoints.get(i).getAttribute("y")) - points.get(i).getY()) < 1;
			}
			if (same)
				return;
			for (Element w : waypoints)
				di.removeChild(w);
			Node next = di.getFirstChild();
			for (mxPoint p : points) {
				Element w = create(di, DI_NS, "di", "waypoint");
				w.setAttribute("x", number(p.getX()));
				w.setAttribute("y", number(p.getY()));
				di.insertBefore(w, next);
			}
		}
	}

	/**
	 * The BPMNShape or BPMNEdge of a cell in the diagram of its layer; with create, a new one where
	 * there is none (pools and lanes are horizontal as their style says, a sub-process is expanded
	 * unless collapsed, the shape and image of an artifact are kept as the diagram's style
	 * attributes). Null for cells outside any diagram.
	 */
	public static Element diagramElement(GraphModel model, Object cell, boolean create) {
		Object layer = cell;
		while (layer != null && model.getParent(layer) != model.getRoot())
			layer = model.getParent(layer);
		if (layer == null || layer == cell || !(model.getValue(layer) instanceof Element))
			return null;
		Element plane = first((Element) model.getValue(layer), BPMNDI_NS, "BPMNPlane");
		Element found = GraphUtils.findDiagramElement(model, cell);
		if (found != null || !create || plane == null)
			return found;
		String id = ((mxICell) cell).getId();
		Element di = create(plane, BPMNDI_NS, "bpmndi", model.isEdge(cell) ? "BPMNEdge" : "BPMNShape");
		di.setAttribute("id", id + "_di");
		di.setAttribute("bpmnElement", id);
		String style = String.valueOf(model.getStyle(cell));
		if (model.isParticipant(cell) || model.isLane(cell))
			di.setAttribute("isHorizontal", String.valueOf(style.contains("horizontal=0")));
		if (model.isSubProcess(cell))
			di.setAttribute("isExpanded", String.valueOf(!style.contains("collapsed")));
		GraphUtils.setElementStyles(di, style, new String[] { "shape", "image" });
		plane.appendChild(di);
		return di;
	}

	/** An element of the namespace with the prefix that the document gives it (else the usual one). */
	private static Element create(Element at, String ns, String usual, String name) {
		String prefix = at.lookupPrefix(ns);
		if (prefix == null && !ns.equals(at.lookupNamespaceURI(null)))
			prefix = usual;
		return at.getOwnerDocument().createElementNS(ns, (prefix == null) ? name : prefix + ":" + name);
	}

	private static String number(double d) {
		double r = Math.round(d * 100) / 100.0;
		return (r == Math.rint(r)) ? String.valueOf((long) r) : String.valueOf(r);
	}
}
