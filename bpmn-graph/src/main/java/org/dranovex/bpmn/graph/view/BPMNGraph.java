package org.dranovex.bpmn.graph.view;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mxgraph.model.mxICell;

import org.w3c.dom.Element;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.Participant;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.util.XMLModelUtils;

/**
 * A diagram the user edits. Each cell added to it (dropped from the palette as the XML of its
 * element, drawn as a connection, inserted from a fragment of another file, or moved into another
 * container) has its element in the BPMN model, in the process, sub-process, lane set or
 * collaboration that its parent stands for, and its shape or edge in the diagram. Removed cells
 * leave the model and the diagram; a label typed in is the element's name (an annotation's text).
 */
public class BPMNGraph extends Graph {

	/** The connection the palette chose: "association" draws associations, else flows are drawn. */
	private static String connectionType = "sequenceFlow";

	public BPMNGraph(GraphModel model) {
		super(model);
		setSplitEnabled(false);
		// shapes stay on the pages
		setAllowNegativeCoordinates(false);
	}

	public static void setConnectionType(String type) {
		connectionType = type;
	}

	/**
	 * Pools, lanes and expanded sub-processes hold the cells dropped on them.
	 */
	@Override
	public boolean isValidDropTarget(Object cell, Object[] cells) {
		return cell != null && (isSwimlane(cell)
				|| getModel().isSubProcess(cell) && !String.valueOf(model.getStyle(cell)).contains("collapsed"));
	}

	/**
	 * Lanes are no ends of connections.
	 */
	@Override
	public boolean isCellConnectable(Object cell) {
		return !getModel().isLane(cell) && super.isCellConnectable(cell);
	}

	/**
	 * The label is written into the element: its name, or an annotation's text.
	 */
	@Override
	public void cellLabelChanged(Object cell, Object value, boolean autoSize) {
		Object element = model.getValue(cell);
		if (element instanceof XMLComplexElement) {
			XMLComplexElement e = (XMLComplexElement) element;
			if (e.toName().equals("textAnnotation")) {
				if (e.element("text") == null)
					e.addChild(e.optional("text"));
				e.element("text").setValue(String.valueOf(value));
			} else {
				e.setAttribute("name", String.valueOf(value));
			}
			value = e;
		}
		super.cellLabelChanged(cell, value, autoSize);
	}

	@Override
	public void cellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
			boolean absolute, boolean constrain) {
		List<Object> added = new java.util.ArrayList<Object>();
		if (cells != null && parent != null && getBpmnModel() != null) {
			Map<String, String> ids = new HashMap<String, String>();
			for (Object cell : cells)
				renumber(cell, ids);
			Set<XMLElement> done = Collections.newSetFromMap(new IdentityHashMap<XMLElement, Boolean>());
			for (Object cell : cells)
				adopt(cell, parent, source, target, ids, done, added);
		}
		super.cellsAdded(cells, parent, index, source, target, absolute, constrain);
		for (Object cell : added)
			BPMNCodec.diagramElement(getModel(), cell, true);
	}

	@Override
	public void cellsRemoved(Object[] cells) {
		if (cells != null) {
			for (Object cell : cells)
				forget(cell);
		}
		super.cellsRemoved(cells);
	}

	private void forget(Object cell) {
		for (int i = 0; i < model.getChildCount(cell); i++)
			forget(model.getChildAt(cell, i));
		Element di = BPMNCodec.diagramElement(getModel(), cell, false);
		if (di != null)
			di.getParentNode().removeChild(di);
		Object value = model.getValue(cell);
		if (value instanceof Participant)
			remove(((Participant) value).getRefProcess());
		if (value instanceof XMLElement)
			remove((XMLElement) value);
	}

	/**
	 * New ids for the elements of the cells that come from another file (a fragment).
	 */
	private void renumber(Object cell, Map<String, String> ids) {
		Object value = model.getValue(cell);
		if (isForeign(value))
			collectIds((XMLElement) value, ids);
		for (int i = 0; i < model.getChildCount(cell); i++)
			renumber(model.getChildAt(cell, i), ids);
	}

	private void collectIds(XMLElement e, Map<String, String> ids) {
		if (e instanceof XMLComplexElement) {
			String id = ((XMLComplexElement) e).attr("id");
			if (!id.isEmpty() && !ids.containsKey(id))
				ids.put(id, freshId(e.toName(), ids));
			for (XMLElement c : ((XMLComplexElement) e).getXMLElements())
				collectIds(c, ids);
		} else if (e instanceof XMLCollectionElement) {
			for (XMLElement c : ((XMLCollectionElement) e).getXMLElements())
				collectIds(c, ids);
		}
	}

	private boolean isForeign(Object value) {
		return value instanceof XMLElement && BPMNModelUtils.getDefinitions((XMLElement) value) != getBpmnModel();
	}

	/**
	 * Gives the cell (and the cells inside it) its element in the model, placed under the
	 * container that parent stands for.
	 */
	private void adopt(Object cell, Object parent, Object source, Object target, Map<String, String> ids,
			Set<XMLElement> done, List<Object> added) {
		mxICell c = (mxICell) cell;
		Object value = c.getValue();
		Object s = (source != null) ? source : c.getTerminal(true), t = (target != null) ? target : c.getTerminal(false);
		boolean foreign = isForeign(value);
		XMLComplexElement e;
		if (value instanceof XMLComplexElement) {
			e = (XMLComplexElement) value;
			if (foreign)
				remap(e, ids, done);
		} else if (value instanceof String && ((String) value).startsWith("<")) {
			e = create((String) value);
		} else if (model.isEdge(cell)) {
			// a connection drawn by the user
			String type = edgeType(s, t);
			String sid = ((mxICell) s).getId(), tid = ((mxICell) t).getId();
			e = create(type.equals("dataInputAssociation") ? "<" + type + "><sourceRef>" + sid + "</sourceRef></" + type + ">"
					: type.equals("dataOutputAssociation") ? "<" + type + "><targetRef>" + tid + "</targetRef></" + type + ">"
					: "<" + type + " sourceRef=\"" + sid + "\" targetRef=\"" + tid + "\"/>");
			c.setStyle(type.startsWith("data") ? "dataAssociation" : type);
		} else {
			return;
		}
		if (!model.contains(cell)) {
			c.setId(e.attr("id"));
			c.setValue(e);
		}
		place(e, parent, s, t, foreign, value == e && !foreign);
		added.add(cell);
		for (int i = 0; i < c.getChildCount(); i++)
			adopt(c.getChildAt(i), cell, null, null, ids, done, added);
	}

	/**
	 * Puts the element into the model part that holds it in a cell under parent. An element moved
	 * out of its pool onto a collaboration's diagram stays in its process.
	 */
	private void place(XMLComplexElement e, Object parent, Object source, Object target, boolean foreign,
			boolean moved) {
		String name = e.toName();
		XMLComplexElement owner;
		if (name.equals("participant") || name.equals("messageFlow")) {
			owner = collaboration(parent);
			if (name.equals("participant") && (foreign || getBpmnModel().getProcess(e.attr("processRef")) == null))
				e.setAttribute("processRef", newProcess().attr("id"));
		} else if (name.equals("lane")) {
			owner = laneSet(parent);
		} else if (name.equals("dataInputAssociation")) {
			owner = (XMLComplexElement) model.getValue(target);
		} else if (name.equals("dataOutputAssociation")) {
			owner = (XMLComplexElement) model.getValue(source);
		} else {
			// a flow belongs where its source is (which comes with it when it has no parent yet)
			Object in = (model.getParent(source) == null || model.isEdge(source)) ? parent : model.getParent(source);
			owner = process(in);
			if (owner == null && moved)
				return;
			if (owner == null)
				owner = unpooled();
		}
		XMLCollectionElement items = items(owner, (e instanceof FlowElement) ? "flowElements" : name);
		if (e.getParent() != items) {
			remove(e);
			items.add(e);
		}
	}

	/**
	 * The sub-process or process that a cell under parent belongs to: the pool's process, else
	 * the process that the diagram shows; null in a collaboration's diagram outside its pools.
	 */
	private XMLComplexElement process(Object parent) {
		for (Object p = parent; p != null; p = model.getParent(p)) {
			Object value = model.getValue(p);
			if (value instanceof SubProcess)
				return (SubProcess) value;
			if (value instanceof Participant) {
				XMLComplexElement process = ((Participant) value).getRefProcess();
				if (process == null) {
					process = newProcess();
					((Participant) value).setAttribute("processRef", process.attr("id"));
				}
				return process;
			}
			if (value instanceof Element) {
				XMLElement shown = getBpmnModel().getElement(plane((Element) value).getAttribute("bpmnElement"));
				return (shown instanceof BPMNProcess) ? (BPMNProcess) shown : null;
			}
		}
		return null;
	}

	/** The process of new shapes outside the pools of a collaboration: one that no pool and no diagram shows. */
	private XMLComplexElement unpooled() {
		Definitions defs = getBpmnModel();
		List<String> shown = new java.util.ArrayList<String>();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
			shown.add(plane((Element) model.getValue(model.getChildAt(model.getRoot(), i))).getAttribute("bpmnElement"));
		for (BPMNProcess process : defs.getProcesses()) {
			if (defs.getParticipantByProcess(process.getId()) == null && !shown.contains(process.getId()))
				return process;
		}
		return newProcess();
	}

	/** The collaboration; a new one becomes what the diagram of parent shows. */
	private XMLComplexElement collaboration(Object parent) {
		Definitions defs = getBpmnModel();
		for (XMLElement e : defs.list("rootElements")) {
			if (e.toName().equals("collaboration"))
				return (XMLComplexElement) e;
		}
		XMLComplexElement collaboration = create("<collaboration/>");
		items(defs, "rootElements").add(collaboration);
		Object layer = parent;
		while (model.getParent(layer) != model.getRoot())
			layer = model.getParent(layer);
		plane((Element) model.getValue(layer)).setAttribute("bpmnElement", collaboration.attr("id"));
		return collaboration;
	}

	/** The lane set of a lane's child lanes, or of the process. */
	private XMLComplexElement laneSet(Object parent) {
		Object value = model.getValue(parent);
		if (value instanceof XMLComplexElement && ((XMLComplexElement) value).toName().equals("lane")) {
			XMLComplexElement lane = (XMLComplexElement) value;
			if (lane.element("childLaneSet") == null)
				lane.addChild(create("<childLaneSet/>"));
			return lane.element("childLaneSet");
		}
		XMLComplexElement process = process(parent);
		if (process == null)
			process = unpooled();
		List<XMLElement> sets = process.list("laneSet");
		if (!sets.isEmpty())
			return (XMLComplexElement) sets.get(0);
		XMLComplexElement set = create("<laneSet/>");
		items(process, "laneSet").add(set);
		return set;
	}

	private XMLComplexElement newProcess() {
		XMLComplexElement process = create("<process isExecutable=\"true\"/>");
		items(getBpmnModel(), "rootElements").add(process);
		return process;
	}

	/**
	 * A flow between two nodes of one pool, a message flow between pools, an association from or
	 * to an annotation (or when the palette chose it), a data association from or to data.
	 */
	private String edgeType(Object source, Object target) {
		String s = name(source), t = name(target);
		if (s.equals("textAnnotation") || t.equals("textAnnotation") || connectionType.equals("association"))
			return "association";
		if (s.startsWith("data"))
			return "dataInputAssociation";
		if (t.startsWith("data"))
			return "dataOutputAssociation";
		return (pool(source) != pool(target)) ? "messageFlow" : "sequenceFlow";
	}

	private String name(Object cell) {
		Object value = model.getValue(cell);
		return (value instanceof XMLElement) ? ((XMLElement) value).toName() : "";
	}

	private Object pool(Object cell) {
		Object p = cell;
		while (p != null && !getModel().isParticipant(p))
			p = model.getParent(p);
		return p;
	}

	/**
	 * A new element of the model from its XML (in the BPMN namespace), with a new id.
	 */
	private XMLComplexElement create(String xml) {
		Element root = XMLModelUtils.parseXml(new ByteArrayInputStream(("<process xmlns=\"" + BPMNModelCodec.BPMN_NS
				+ "\">" + xml + "</process>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		XMLComplexElement owner = new XMLComplexElement();
		new BPMNModelCodec().decode(root, owner);
		XMLElement e = owner.getXMLElements().get(0);
		if (e instanceof XMLCollectionElement)
			e = ((XMLCollectionElement) e).getXMLElements().get(0);
		prefix(e, getBpmnModel().getPrefix());
		((XMLComplexElement) e).setAttribute("id", freshId(e.toName(), Collections.<String, String> emptyMap()));
		return (XMLComplexElement) e;
	}

	private String freshId(String base, Map<String, String> taken) {
		for (int i = 1;; i++) {
			String id = base + "_" + i;
			if (getBpmnModel().getElement(id) == null && getModel().getCell(id) == null && !taken.containsValue(id))
				return id;
		}
	}

	/** Writes the element with the prefix the file uses for BPMN. */
	private static void prefix(XMLElement e, String prefix) {
		if (e instanceof XMLComplexElement) {
			e.setNamespace(e.getNamespace(), prefix);
			for (XMLElement c : ((XMLComplexElement) e).getXMLElements())
				prefix(c, prefix);
		} else if (e instanceof XMLCollectionElement) {
			for (XMLElement c : ((XMLCollectionElement) e).getXMLElements())
				prefix(c, prefix);
		}
	}

	/** Gives the ids and the references to them (attributes and elements named "...Ref(s)") their new values. */
	private static void remap(XMLElement e, Map<String, String> ids, Set<XMLElement> done) {
		if (!done.add(e))
			return;
		if (e instanceof XMLComplexElement) {
			XMLComplexElement c = (XMLComplexElement) e;
			for (XMLAttribute a : c.getXMLAttributes()) {
				if (isReference(a.toName()) && ids.containsKey(a.toValue()))
					a.setValue(ids.get(a.toValue()));
			}
			if (isReference(c.toName()) && ids.containsKey(c.toValue().trim()))
				c.setValue(ids.get(c.toValue().trim()));
			for (XMLElement child : c.getXMLElements())
				remap(child, ids, done);
		} else if (e instanceof XMLCollectionElement) {
			for (XMLElement child : ((XMLCollectionElement) e).getXMLElements())
				remap(child, ids, done);
		}
	}

	private static boolean isReference(String name) {
		return name.equals("id") || name.equals("default") || name.endsWith("Ref") || name.endsWith("Refs");
	}

	private static XMLCollectionElement items(XMLComplexElement owner, String name) {
		XMLCollectionElement items = owner.collection(name, false);
		if (items == null) {
			items = name.equals("flowElements") ? new FlowElements() : new XMLCollectionElement(name);
			owner.addChild(items);
		}
		return items;
	}

	/** Takes the element out of the collection that holds it. */
	private static void remove(XMLElement e) {
		if (e != null && e.getParent() instanceof XMLCollectionElement)
			((XMLCollectionElement) e.getParent()).remove(e);
	}

	private static Element plane(Element diagram) {
		return (Element) diagram.getElementsByTagNameNS(BPMNCodec.BPMNDI_NS, "BPMNPlane").item(0);
	}
}
