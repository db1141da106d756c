package org.dranovex.model.bpmn.elements.core.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.bpmn.elements.process.data.DataObject;

/** The flow elements of a process or sub-process; their parent, with the container as its parent. */
public class FlowElements extends XMLCollectionElement {

	public FlowElements() {
		super("flowElements");
	}

	/** The data objects of this container and of the containers enclosing it. */
	public List<XMLElement> getAccessibleDataObjects() {
		List<XMLElement> l = new ArrayList<XMLElement>();
		for (XMLElement e : getXMLElements()) {
			if (e instanceof DataObject) {
				l.add(e);
			}
		}
		XMLElement outer = getParent() == null ? null : getParent().getParent();
		if (outer instanceof FlowElements) {
			l.addAll(0, ((FlowElements) outer).getAccessibleDataObjects());
		}
		return l;
	}

	/** The flow elements of a process or sub-process. */
	public static List<FlowElement> of(XMLComplexElement container) {
		return container.list("flowElements", FlowElement.class);
	}

	/**
	 * The nodes started with the container: its start events, or, when it has none, the nodes
	 * without incoming sequence flows (except boundary events, compensation handlers and event
	 * sub-processes).
	 */
	public static List<FlowNode> startingFlowNodes(XMLComplexElement container) {
		List<FlowNode> starts = new ArrayList<FlowNode>();
		List<FlowNode> l = new ArrayList<FlowNode>();
		for (FlowElement e : of(container)) {
			if (e instanceof StartEvent) {
				starts.add((FlowNode) e);
			} else if (e instanceof FlowNode && !(e instanceof BoundaryEvent) && !"true".equals(e.attr("isForCompensation"))
					&& !"true".equals(e.attr("triggeredByEvent")) && ((FlowNode) e).getIncomingSequenceFlows().isEmpty()) {
				l.add((FlowNode) e);
			}
		}
		return starts.isEmpty() ? l : starts;
	}

	/** The data objects of the container. */
	public static List<XMLElement> dataObjects(XMLComplexElement container) {
		List<XMLElement> l = new ArrayList<XMLElement>();
		for (FlowElement e : of(container)) {
			if (e instanceof DataObject) {
				l.add(e);
			}
		}
		return l;
	}

	/** The data elements keyed by id. */
	public static Map<String, XMLElement> byId(List<XMLElement> data) {
		Map<String, XMLElement> map = new LinkedHashMap<String, XMLElement>();
		for (XMLElement e : data) {
			map.put(((ItemAwareElement) e).getId(), e);
		}
		return map;
	}
}
