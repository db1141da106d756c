package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.service.Operation;

public class MessageEventDefinition extends EventDefinition {

	/** The operation of {@code <operationRef>}, or null. */
	public Operation getOperation() {
		return resolve(text("operationRef"), Operation.class);
	}
}
