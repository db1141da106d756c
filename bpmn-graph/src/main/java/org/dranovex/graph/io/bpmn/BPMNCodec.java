/*
 * Reads a BPMN file into memory once and parses it twice: as a namespace-aware DOM that supplies
 * the layout and the semantic elements, and through BPMNModelCodec into the Definitions model
 * whose elements become cell values. decode first fills two id maps, then replaces the model's
 * root inside one update, and decodeDiagram adds a layer for each diagram. Each layer gets its
 * shapes, largest first and nested into containers, and then its edges through decodeEdge.
 * Coordinates in the file are absolute, while cells store them relative to their parent, so
 * absolute() sums the parents' offsets to convert them. The diagram and edge steps read the id
 * maps, so they only work after decode has filled them.
 */
package org.dranovex.graph.io.bpmn;

import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * Reads a BPMN 2.0 file with its diagram interchange into a graph. Each BPMNDiagram becomes a
 * layer of the model (a child of the root) whose id is the diagram's id and whose value is the
 * diagram's DOM element with the attributes horizontalCount, verticalCount and background. The
 * shapes and edges become cells whose ids are the BPMN ids and whose values are the elements of
 * the decoded model. The graph shows the first diagram.
 */
public class BPMNCodec {

	/**
	 * Namespace of the semantic elements: decode indexes every element in it by id, and first()
	 * and ref() look up model children in it.
	 */
	public static final String MODEL_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

	/**
	 * Namespace of the diagram elements: BPMNDiagram, BPMNPlane, BPMNShape children and BPMNLabel.
	 */
	public static final String BPMNDI_NS = "http://www.omg.org/spec/BPMN/20100524/DI";

	/**
	 * bounds() looks up Bounds elements only in this namespace.
	 */
	public static final String DC_NS = "http://www.omg.org/spec/DD/20100524/DC";

	public static final String DI_NS = "http://www.omg.org/spec/DD/20100524/DI";

	/** The namespace of the diagram's own attributes (styles, page counts, background). */
	public static final String EXTENSION_NS = "http://bpmn.sourceforge.net";

	/**
	 * Graph whose model root decode replaces and whose default parent becomes the first diagram's
	 * layer.
	 */
	private final Graph graph;

	/**
	 * DOM elements of the model namespace by id; a later element with the same id replaces an
	 * earlier one; resolves bpmnElement, sourceRef and targetRef.
	 */
	private final Map<String, Element> semantic = new HashMap<String, Element>();

	/**
	 * Decoded model elements by id, where the first one found keeps the id; value() uses them as
	 * cell values.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public BPMNCodec(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Checked failures (I/O, parser setup, malformed XML) become IllegalArgumentException; runtime
	 * exceptions, such as NumberFormatException from a bad coordinate, pass through unchanged.
	 */
	public void decode(InputStream in) {
		try {
			byte[] bytes = in.readAllBytes();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Every lookup compares getNamespaceURI and getLocalName, which a DOM parser without
			// namespace awareness leaves null.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			// A fresh stream over the same bytes, since the first parse consumed its stream.
			Definitions definitions = new BPMNModelCodec().decode(new ByteArrayInputStream(bytes));
			collectValues(definitions);
			// The wildcard matches every model-namespace element at any depth, not only the
			// top-level ones.
			NodeList all = doc.getElementsByTagNameNS(MODEL_NS, "*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.hasAttribute("id"))
					semantic.put(e.getAttribute("id"), e);
			}
			GraphModel model = graph.getModel();
			model.setBpmnModel(definitions);
			mxCell root = new mxCell();
			// One update for the whole rebuild; the finally block ends it even if a diagram
			// throws.
			model.beginUpdate();
			try {
				// The new root drops all cells of any previously loaded file.
				model.setRoot(root);
				NodeList diagrams = doc.getElementsByTagNameNS(BPMNDI_NS, "BPMNDiagram");
				for (int i = 0; i < diagrams.getLength(); i++)
					decodeDiagram(model, root, (Element) diagrams.item(i), i);
			} finally {
				model.endUpdate();
			}
			// The first diagram's layer is the one the graph shows and the one where new cells go.
			graph.setDefaultParent(model.getChildAt(root, 0));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a readable BPMN file: " + e.getMessage(), e);
		}
	}

	/** Maps the id of every element of the model to the element. */
	private void collectValues(XMLElement element) {
		// Recurses through complex and collection elements; other elements are leaves and end the
		// walk. Empty ids are skipped, and the first element with a given id keeps it.
		List<XMLElement> children = null;
		if (element instanceof XMLComplexElement) {
			XMLElement id = ((XMLComplexElement) element).get("id");
			if (id != null && !id.toValue().isEmpty() && !values.containsKey(id.toValue()))
				values.put(id.toValue(), element);
			children = ((XMLComplexElement) element).getXMLElements();
		} else if (element instanceof XMLCollectionElement) {
			children = ((XMLCollectionElement) element).getXMLElements();
		}
		if (children != null) {
			for (XMLElement child : children)
				collectValues(child);
		}
	}

	private void decodeDiagram(GraphModel model, mxCell root, Element diagram, int index) {
		// The layer's value is the DOM element itself, so the page attributes set at the end of
		// this method are kept on it.
		mxCell layer = new mxCell(diagram);
		// For example, a third diagram without an id becomes "diagram3".
		layer.setId(diagram.hasAttribute("id") ? diagram.getAttribute("id") : "diagram" + (index + 1));
		model.add(root, layer, index);
		// Only the first plane is read; without one, plane is null, both children() calls return
		// empty lists and the layer stays empty.
		Element plane = first(diagram, BPMNDI_NS, "BPMNPlane");
		List<Element> shapes = children(plane, "BPMNShape");
		// Containers first, larger before smaller, so that every shape finds its container.
		shapes.sort((a, b) -> Double.compare(area(b), area(a)));
		// cells lets decodeEdge find terminals by BPMN id; containers holds the cells that later,
		// smaller shapes may nest in.
		Map<String, mxCell> cells = new HashMap<String, mxCell>();
		List<mxCell> containers = new ArrayList<mxCell>();
		// Largest absolute right and bottom edges of all shapes and waypoints, used for the page
		// counts.
		double maxX = 0, maxY = 0;
		for (Element shape : shapes) {
			Element element = semantic.get(shape.getAttribute("bpmnElement"));
			mxRectangle bounds = bounds(shape);
			// Such shapes get no cell, so edges that refer to them end up with a null terminal.
			if (element == null || bounds == null)
				continue;
			String type = element.getLocalName();
			String style = shapeStyle(element, shape, bounds);
			// Pools always sit directly on the layer; any other shape goes into the smallest
			// container already created that holds its centre.
			mxCell parent = type.equals("participant") ? layer : container(model, containers, layer, bounds, type);
			// For example, a pool at (100,50) and a task at absolute (160,80) give the task the
			// geometry (60,30).
			mxPoint origin = absolute(model, parent);
			mxCell cell = new mxCell(value(element), new mxGeometry(bounds.getX() - origin.getX(),
					bounds.getY() - origin.getY(), bounds.getWidth(), bounds.getHeight()), style + styles(shape));
			cell.setId(element.getAttribute("id"));
			cell.setVertex(true);
			model.add(parent, cell, model.getChildCount(parent));
			cells.put(element.getAttribute("id"), cell);
			// && binds tighter than ||, so the collapsed test applies only to sub-processes; every
			// pool and lane becomes a container.
			if (style.startsWith("pool") || style.startsWith("lane") || style.startsWith("subProcess;")
					&& !style.contains("collapsed"))
				containers.add(cell);
			maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
			maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());
		}
		// Edges come after all shapes, so every terminal that has a cell already exists.
		for (Element edge : children(plane, "BPMNEdge")) {
			Element element = semantic.get(edge.getAttribute("bpmnElement"));
			if (element == null)
				continue;
			List<mxPoint> points = new ArrayList<mxPoint>();
			for (Element p : children(edge, "waypoint")) {
				// A missing x or y is an empty string, which makes parseDouble throw.
				points.add(new mxPoint(Double.parseDouble(p.getAttribute("x")), Double.parseDouble(p.getAttribute("y"))));
				maxX = Math.max(maxX, points.get(points.size() - 1).getX());
				maxY = Math.max(maxY, points.get(points.size() - 1).getY());
			}
			decodeEdge(model, layer, cells, element, edge, points);
		}
		// As many pages as the diagram needs, at the page scale components show them with
		PageFormat pf = model.getPageFormat();
		// Adds a 20 margin to the extent; for example, with a page width times scale of 800 and
		// maxX 1580, (1580+20)/800 gives 2 pages across.
		double scale = mxGraphComponent.DEFAULT_PAGESCALE;
		// setDefault keeps counts already stored in the file, and Math.max guarantees at least one
		// page.
		setDefault(diagram, "horizontalCount", String.valueOf(Math.max(1, (int) Math.ceil((maxX + 20) / (pf.getWidth() * scale)))));
		setDefault(diagram, "verticalCount", String.valueOf(Math.max(1, (int) Math.ceil((maxY + 20) / (pf.getHeight() * scale)))));
		setDefault(diagram, "background", "#FFFFFF");
	}

	private void decodeEdge(GraphModel model, mxCell layer, Map<String, mxCell> cells, Element element, Element edge,
			List<mxPoint> points) {
		String type = element.getLocalName();
		// Either may be null when the element has neither an attribute nor a child of that name.
		String source = ref(element, "sourceRef"), target = ref(element, "targetRef");
		String style = "sequenceFlow";
		if (type.equals("messageFlow")) {
			style = "messageFlow";
		} else if (type.equals("association")) {
			style = "association";
			if ("one".equals(element.getAttribute("associationDirection")))
				style += ";endArrow=open";
		} else if (type.equals("dataInputAssociation") || type.equals("dataOutputAssociation")) {
			style = "dataAssociation";
			// The DOM parent of a data association is the owning activity: for an input it is the
			// target, for an output it is the source.
			String owner = ((Element) element.getParentNode()).getAttribute("id");
			if (type.equals("dataInputAssociation"))
				target = owner;
			else
				source = owner;
		} else if (type.equals("sequenceFlow")) {
			// Only a conditional flow that leaves a non-gateway element gets the diamond start
			// marker.
			Element from = semantic.get(source);
			if (first(element, MODEL_NS, "conditionExpression") != null && from != null
					&& !from.getLocalName().endsWith("Gateway"))
				style += ";startArrow=diamond;startFill=0;startSize=12";
		}
		mxCell sourceCell = cells.get(source), targetCell = cells.get(target);
		// The edge lives in the innermost cell that contains both terminals, so its points are
		// made relative to that cell.
		mxCell parent = commonParent(model, layer, sourceCell, targetCell);
		mxPoint origin = absolute(model, parent);
		mxGeometry geo = new mxGeometry();
		// The label position is therefore given by an offset from the edge's middle, set below.
		geo.setRelative(true);
		List<mxPoint> relative = new ArrayList<mxPoint>();
		for (mxPoint p : points)
			relative.add(new mxPoint(p.getX() - origin.getX(), p.getY() - origin.getY()));
		// With fewer than two waypoints, the edge gets no fixed end points and no control points.
		if (relative.size() >= 2) {
			geo.setSourcePoint(relative.get(0));
			geo.setTargetPoint(relative.get(relative.size() - 1));
			// The inner waypoints become control points, copied out of the sublist view.
			geo.setPoints(new ArrayList<mxPoint>(relative.subList(1, relative.size() - 1)));
		}
		mxRectangle label = bounds(first(edge, BPMNDI_NS, "BPMNLabel"));
		// Both positions are absolute, so the offset does not depend on the parent; for example, a
		// label centre (300,120) and a middle (280,100) give an offset of (20,20).
		if (label != null && points.size() >= 2) {
			mxPoint middle = middle(points);
			geo.setOffset(new mxPoint(label.getCenterX() - middle.getX(), label.getCenterY() - middle.getY()));
		}
		if (points.size() >= 2) {
			style += constraint(model, sourceCell, points.get(0), "exit");
			style += constraint(model, targetCell, points.get(points.size() - 1), "entry");
		}
		mxCell cell = new mxCell(value(element), geo, style + styles(edge));
		cell.setId(element.getAttribute("id"));
		cell.setEdge(true);
		model.add(parent, cell, model.getChildCount(parent));
		// The terminals are set after the add; a null terminal leaves that end at its stored
		// point.
		model.setTerminal(cell, sourceCell, true);
		model.setTerminal(cell, targetCell, false);
	}

	/** Keeps the end of an edge where the diagram puts it on its terminal's bounds. */
	private static String constraint(GraphModel model, mxCell terminal, mxPoint p, String name) {
		// For example, a terminal at absolute (100,50), 100 by 80, with point (200,90) gives
		// exitX=1.000 and exitY=0.500; Locale.ROOT keeps the decimal point a dot.
		if (terminal == null)
			return "";
		mxPoint o = absolute(model, terminal);
		mxGeometry g = terminal.getGeometry();
		double x = (g.getWidth() > 0) ? (p.getX() - o.getX()) / g.getWidth() : 0.5;
		double y = (g.getHeight() > 0) ? (p.getY() - o.getY()) / g.getHeight() : 0.5;
		return String.format(java.util.Locale.ROOT, ";%sX=%.3f;%sY=%.3f;%sPerimeter=0", name, x, name, y, name);
	}

	/** The style of a shape from its BPMN element type and diagram attributes. */
	private String shapeStyle(Element element, Element shape, mxRectangle bounds) {
		String type = element.getLocalName();
		if (type.equals("participant") || type.equals("lane")) {
			// An explicit isHorizontal wins; without it, a shape at least as wide as it is tall
			// counts as horizontal.
			boolean horizontal = shape.hasAttribute("isHorizontal") ? "true".equals(shape.getAttribute("isHorizontal"))
					: bounds.getWidth() >= bounds.getHeight();
			return (type.equals("participant") ? "pool" : "lane") + (horizontal ? ";horizontal=0" : "");
		}
		if (type.endsWith("Event")) {
			String marker = "";
			// The last EventDefinition child sets the marker; for example, messageEventDefinition
			// gives bpmnMarker=message.
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && n.getLocalName().endsWith("EventDefinition"))
					marker = ";bpmnMarker=" + n.getLocalName().replace("EventDefinition", "");
			}
			if (type.equals("startEvent") || type.equals("endEvent") || type.equals("boundaryEvent"))
				return type + marker + ("false".equals(element.getAttribute("cancelActivity")) ? ";dashed=1" : "");
			// Intermediate catch and throw events share one style, and throw events get the extra
			// flag.
			return "intermediateEvent" + marker + (type.equals("intermediateThrowEvent") ? ";bpmnThrow=1" : "");
		}
		if (type.endsWith("Gateway"))
			return "gateway;bpmnMarker=" + type.substring(0, type.length() - "Gateway".length());
		if (type.equals("subProcess") || type.equals("transaction") || type.equals("adHocSubProcess")
				|| type.equals("callActivity") || type.endsWith("Task") || type.equals("task")) {
			String marker = "";
			if (first(element, MODEL_NS, "standardLoopCharacteristics") != null)
				marker = "loop";
			Element mi = first(element, MODEL_NS, "multiInstanceLoopCharacteristics");
			// Checked after the standard loop, so a multi-instance marker replaces "loop".
			if (mi != null)
				marker = "true".equals(mi.getAttribute("isSequential")) ? "sequential" : "parallel";
			boolean sub = type.equals("subProcess") || type.equals("transaction") || type.equals("adHocSubProcess");
			// A missing isExpanded counts as collapsed. The text is appended to any loop marker,
			// so a collapsed looping sub-process gets bpmnMarker=loopcollapsed.
			if (sub && !"true".equals(shape.getAttribute("isExpanded")) || type.equals("callActivity")
					&& !"true".equals(shape.getAttribute("isExpanded")))
				marker += "collapsed";
			String style = sub ? "subProcess" : type.equals("callActivity") ? "callActivity" : "task";
			if (sub && !marker.contains("collapsed"))
				style += ";verticalAlign=top";
			if ("true".equals(element.getAttribute("triggeredByEvent")))
				style += ";dashed=1";
			return style + (marker.isEmpty() ? "" : ";bpmnMarker=" + marker);
		}
		if (type.equals("dataObjectReference") || type.equals("dataObject") || type.equals("dataInput")
				|| type.equals("dataOutput"))
			return "dataObject";
		if (type.equals("dataStoreReference"))
			return "dataStore";
		if (type.equals("textAnnotation") || type.equals("group"))
			return type;
		// Any unrecognised type is drawn as a task.
		return "task";
	}

	/** The style keys recorded on a diagram element in the extension namespace. */
	private static String styles(Element di) {
		// Each extension-namespace attribute becomes ";localName=value", appended after the style
		// that the shape type produced.
		StringBuilder style = new StringBuilder();
		NamedNodeMap attributes = di.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			if (EXTENSION_NS.equals(a.getNamespaceURI()))
				style.append(';').append(a.getLocalName()).append('=').append(a.getValue());
		}
		return style.toString();
	}

	private Object value(Element element) {
		// Falls back to the text child, as on text annotations, and then to the name attribute,
		// which DOM returns as an empty string when it is absent.
		Object value = values.get(element.getAttribute("id"));
		if (value == null) {
			Element text = first(element, MODEL_NS, "text");
			value = (text != null) ? text.getTextContent() : element.getAttribute("name");
		}
		return value;
	}

	/** The smallest container (pool, lane, expanded sub-process) holding the bounds' centre. */
	private mxCell container(GraphModel model, List<mxCell> containers, mxCell layer, mxRectangle bounds, String type) {
		// Starts from the layer with an unbounded area, so any container that holds the centre
		// replaces it.
		mxCell found = layer;
		double area = Double.MAX_VALUE;
		for (mxCell c : containers) {
			// Lanes nest only in pools or lanes, never in sub-processes.
			if (type.equals("lane") && !(model.isParticipant(c) || model.isLane(c)))
				continue;
			mxPoint o = absolute(model, c);
			mxGeometry g = c.getGeometry();
			double cx = bounds.getCenterX(), cy = bounds.getCenterY();
			// Points on the border count as inside; among the containers that hold the centre, the
			// one with the smallest area wins.
			if (cx >= o.getX() && cx <= o.getX() + g.getWidth() && cy >= o.getY() && cy <= o.getY() + g.getHeight()
					&& g.getWidth() * g.getHeight() < area) {
				found = c;
				area = g.getWidth() * g.getHeight();
			}
		}
		return found;
	}

	private static mxCell commonParent(GraphModel model, mxCell layer, mxCell a, mxCell b) {
		// For example, two tasks in one lane share the lane, while tasks in two different pools
		// share only the layer.
		if (a == null || b == null)
			return layer;
		for (Object p = model.getParent(a); p != null; p = model.getParent(p)) {
			if (p == layer || model.isAncestor(p, b))
				return (mxCell) p;
		}
		return layer;
	}

	protected static mxPoint absolute(GraphModel model, Object cell) {
		double x = 0, y = 0;
		// Walks up to the root, and cells without a geometry, like the layer and the root, add
		// nothing.
		for (Object c = cell; c != null; c = model.getParent(c)) {
			mxGeometry g = model.getGeometry(c);
			if (g != null) {
				x += g.getX();
				y += g.getY();
			}
		}
		return new mxPoint(x, y);
	}

	/** The point halfway along a polyline. */
	private static mxPoint middle(List<mxPoint> points) {
		// For example, (0,0),(100,0),(100,100) has a length of 200; half is 100 and the first
		// segment reaches it, giving (100,0).
		double length = 0;
		for (int i = 1; i < points.size(); i++)
			length += points.get(i).getPoint().distance(points.get(i - 1).getPoint());
		double half = length / 2;
		for (int i = 1; i < points.size(); i++) {
			mxPoint a = points.get(i - 1), b = points.get(i);
			double d = a.getPoint().distance(b.getPoint());
			if (d >= half && d > 0)
				return new mxPoint(a.getX() + (b.getX() - a.getX()) * half / d, a.getY() + (b.getY() - a.getY()) * half / d);
			half -= d;
		}
		// Reached when the polyline has zero length.
		return points.get(0);
	}

	private static String ref(Element element, String name) {
		// The attribute form is read first; data associations give their references as child
		// elements, whose text is trimmed.
		if (element.hasAttribute(name))
			return element.getAttribute(name);
		Element child = first(element, MODEL_NS, name);
		return (child != null) ? child.getTextContent().trim() : null;
	}

	private static void setDefault(Element e, String name, String value) {
		// Values that the file already stores are kept.
		if (!e.hasAttribute(name))
			e.setAttribute(name, value);
	}

	protected static mxRectangle bounds(Element e) {
		// Null for a null element or one without a Bounds child.
		Element b = (e == null) ? null : first(e, DC_NS, "Bounds");
		if (b == null)
			return null;
		return new mxRectangle(Double.parseDouble(b.getAttribute("x")), Double.parseDouble(b.getAttribute("y")),
				Double.parseDouble(b.getAttribute("width")), Double.parseDouble(b.getAttribute("height")));
	}

	private static double area(Element shape) {
		mxRectangle b = bounds(shape);
		// Shapes without bounds count as 0 and sort last; decodeDiagram skips them anyway.
		return (b == null) ? 0 : b.getWidth() * b.getHeight();
	}

	protected static Element first(Element parent, String ns, String name) {
		if (parent != null) {
			// Only direct children are searched, and both the namespace and the local name must
			// match.
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
					return (Element) n;
			}
		}
		return null;
	}

	protected static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Matches the local name in any namespace, and only among direct children.
				if (n instanceof Element && name.equals(n.getLocalName()))
					list.add((Element) n);
			}
		}
		return list;
	}
}
