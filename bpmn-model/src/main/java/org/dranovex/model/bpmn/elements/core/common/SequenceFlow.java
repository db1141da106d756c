package org.dranovex.model.bpmn.elements.core.common;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

/** A sequence flow between two flow nodes of one container. */
public class SequenceFlow extends FlowElement {

	public FlowNode getSourceFlowNode() {
		return resolve(attr("sourceRef"), FlowNode.class);
	}

	public FlowNode getTargetFlowNode() {
		return resolve(attr("targetRef"), FlowNode.class);
	}

	/** The condition; its value is "" for an unconditional flow. */
	public XMLElement getConditionExpression() {
		return optional("conditionExpression");
	}

	/** The properties of the enclosing process. */
	public List<XMLElement> getProcessProperties() {
		return BPMNModelUtils.getProcess(this).getPropertyList();
	}
}
