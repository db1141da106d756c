package org.dranovex.model.bpmn.elements.core.service;

import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An {@code <operation>} of an {@code <interface>}. */
public class Operation extends BaseElement {

	public Interface getInterface() {
		return parent == null ? null : (Interface) parent.getParent();
	}

	public Message getInMessage() {
		return resolve(text("inMessageRef"), Message.class);
	}

	/** Null for a one-way operation. */
	public Message getOutMessage() {
		return resolve(text("outMessageRef"), Message.class);
	}
}
