package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;

public class ExclusiveGateway extends Gateway {

	/** The flow taken when no condition holds (an instance of the outgoing list), or null. */
	public SequenceFlow getDefaultSequenceFlow() {
		return defaultFlow();
	}
}
