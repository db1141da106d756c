package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An {@code <error>}; its structure reference names the item definition of the fault data. */
public class BPMNError extends BaseElement {

	public String getStructureRef() {
		return attr("structureRef");
	}
}
