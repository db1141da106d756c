package org.dranovex.model.bpmn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/** Lookups across the BPMN model. */
public class BPMNModelUtils {

	/**
	 * The data of a node keyed by id: an activity's properties, data inputs and outputs and its
	 * multi-instance items; a catch event's properties and outputs; a throw event's properties
	 * and inputs.
	 */
	public static Map<String, XMLElement> getDataMap(FlowNode node) {
		Map<String, XMLElement> map = new LinkedHashMap<String, XMLElement>();
		if (node instanceof Activity) {
			Activity a = (Activity) node;
			put(map, a.getPropertyList());
			put(map, a.getDataInOuts());
			if (a.getLoopCharacteristics() instanceof MultiInstanceLoopCharacteristics) {
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) a.getLoopCharacteristics();
				for (XMLElement e : new XMLElement[] { mi.getLoopDataInput(), mi.getLoopDataOutput(), mi.getInputDataItem(),
						mi.getOutputDataItem() }) {
					if (e != null && !map.containsKey(((ItemAwareElement) e).getId())) {
						map.put(((ItemAwareElement) e).getId(), e);
					}
				}
			}
		} else if (node instanceof CatchEvent) {
			put(map, ((CatchEvent) node).getPropertyList());
			put(map, ((CatchEvent) node).getDataOutputList());
		} else if (node instanceof ThrowEvent) {
			put(map, ((ThrowEvent) node).getPropertyList());
			put(map, ((ThrowEvent) node).getDataInputList());
		}
		return map;
	}

	private static void put(Map<String, XMLElement> map, List<XMLElement> data) {
		for (XMLElement e : data) {
			map.put(((ItemAwareElement) e).getId(), e);
		}
	}

	public static Map<String, XMLElement> getDataInputMap(Activity activity) {
		Map<String, XMLElement> map = new LinkedHashMap<String, XMLElement>();
		for (Object o : activity.getDataInputs()) {
			map.put(((DataInput) o).getId(), (XMLElement) o);
		}
		return map;
	}

	public static Map<String, ItemAwareElement> getDataOutputMap(Activity activity) {
		Map<String, ItemAwareElement> map = new LinkedHashMap<String, ItemAwareElement>();
		for (Object o : activity.getDataOutputs()) {
			map.put(((DataOutput) o).getId(), (DataOutput) o);
		}
		return map;
	}

	/** The definitions the element belongs to, or null. */
	public static Definitions getDefinitions(XMLElement element) {
		XMLElement e = element;
		while (e != null && !(e instanceof Definitions)) {
			e = e.getParent();
		}
		return (Definitions) e;
	}

	/** The top-level process enclosing the node, through any sub-processes. */
	public static BPMNProcess getParentProcess(FlowNode node) {
		return getProcess(node);
	}

	/** The process enclosing any element, or null. */
	public static BPMNProcess getProcess(XMLElement element) {
		XMLElement e = element;
		while (e != null && !(e instanceof BPMNProcess)) {
			e = e.getParent();
		}
		return (BPMNProcess) e;
	}

	/** The flow element with that id in the process or any of its sub-processes, or null. */
	public static FlowElement getFlowElement(BPMNProcess process, String id) {
		return process == null ? null : find(process.getFlowElements(), id);
	}

	private static FlowElement find(List<FlowElement> elements, String id) {
		for (FlowElement e : elements) {
			if (e.getId().equals(id)) {
				return e;
			}
		}
		for (FlowElement e : elements) {
			if (e instanceof SubProcess) {
				FlowElement f = find(((SubProcess) e).getFlowElements(), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The nearest enclosing multi-instance sub-process whose input data item (input) or output
	 * data item (not input) has that id, or null.
	 */
	public static SubProcess getParentMISubProcess(FlowNode node, String dataId, boolean input) {
		for (XMLElement e = node.getParent(); e != null; e = e.getParent()) {
			if (e instanceof SubProcess) {
				LoopCharacteristics lc = ((SubProcess) e).getLoopCharacteristics();
				if (lc instanceof MultiInstanceLoopCharacteristics) {
					MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) lc;
					ItemAwareElement item = input ? mi.getInputDataItem() : mi.getOutputDataItem();
					if (item != null && item.getId().equals(dataId)) {
						return (SubProcess) e;
					}
				}
			}
		}
		return null;
	}

	/** The activity or event that owns the association. */
	public static BaseElement getParentActivityOrEvent(DataAssociation association) {
		XMLElement owner = association.getParent() == null ? null : association.getParent().getParent();
		return owner instanceof BaseElement ? (BaseElement) owner : null;
	}
}
