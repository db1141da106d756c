/*
 * Models a top-level process and gathers its data elements: properties, data objects and the
 * ioSpecification inputs and outputs. Flow elements, starting nodes and data objects come from the
 * FlowElements helpers. getData puts properties, data objects and inputs/outputs into one list and
 * keys it by id through FlowElements.byId.
 */
package org.dranovex.model.bpmn.elements.process;

import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/** A {@code <process>}. */
public class BPMNProcess extends BaseElement {

	public List<FlowElement> getFlowElements() {
		return FlowElements.of(this);
	}

	public List<XMLElement> getPropertyList() {
		return list("property");
	}

	public List<XMLElement> getDataObjects() {
		return FlowElements.dataObjects(this);
	}

	/** The data inputs, then the data outputs, of the ioSpecification. */
	public List<XMLElement> getDataInOuts() {
		List<XMLElement> l = io("dataInput", XMLElement.class);
		l.addAll(io("dataOutput", XMLElement.class));
		return l;
	}

	public List<XMLElement> getDataInputs() {
		return io("dataInput", XMLElement.class);
	}

	/**
	 * Scans only the ioSpecification outputs and returns the first whose name equals the argument,
	 * or null when none matches.
	 */
	public ItemAwareElement getDataOutputByName(String name) {
		for (DataOutput o : io("dataOutput", DataOutput.class)) {
			if (o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}

	public List<FlowNode> getStartingFlowNodes() {
		return FlowElements.startingFlowNodes(this);
	}

	/** Properties, data objects and data inputs/outputs keyed by id. */
	public Map<String, XMLElement> getData() {
		// getPropertyList gives a fresh list each call (the test adds to one and the count stays
		// at 1), so the addAll calls below leave the model unchanged.
		List<XMLElement> l = getPropertyList();
		l.addAll(getDataObjects());
		l.addAll(getDataInOuts());
		return FlowElements.byId(l);
	}
}
