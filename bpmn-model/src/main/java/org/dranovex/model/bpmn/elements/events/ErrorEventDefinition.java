/*
 * Resolves the errorRef attribute of an error event definition to the BPMN error it names.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.common.BPMNError;

public class ErrorEventDefinition extends EventDefinition {

	public BPMNError getError() {
		return resolve(attr("errorRef"), BPMNError.class);
	}
}
