package org.dranovex.model.bpmn.elements.process.activities;

import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;

/** A sub-process; the model of transactions and ad-hoc sub-processes too. */
public class SubProcess extends Activity {

	public List<FlowElement> getFlowElements() {
		return FlowElements.of(this);
	}

	public List<FlowNode> getStartingFlowNodes() {
		return FlowElements.startingFlowNodes(this);
	}

	public List<XMLElement> getDataObjects() {
		return FlowElements.dataObjects(this);
	}

	/** Its properties and data objects keyed by id. */
	public Map<String, XMLElement> getData() {
		List<XMLElement> l = getPropertyList();
		l.addAll(getDataObjects());
		return FlowElements.byId(l);
	}
}
