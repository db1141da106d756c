/*
 * Model of service tasks; it resolves their operationRef attribute to an Operation.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.bpmn.elements.core.service.Operation;

public class ServiceTask extends Task {

	/** The operation called, or null. */
	public Operation getOperation() {
		return resolve(attr("operationRef"), Operation.class);
	}
}
