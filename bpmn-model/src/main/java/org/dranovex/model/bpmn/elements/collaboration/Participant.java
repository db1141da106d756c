package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;

/** A pool of a collaboration. */
public class Participant extends BaseElement {

	/** The process of the pool, or null. */
	public BPMNProcess getRefProcess() {
		return resolve(attr("processRef"), BPMNProcess.class);
	}
}
