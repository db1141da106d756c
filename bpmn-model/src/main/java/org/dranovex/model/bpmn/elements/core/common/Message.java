package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** A {@code <message>}; its item definition picks the data input or output that carries it. */
public class Message extends BaseElement {

	public String getItemRef() {
		return attr("itemRef");
	}
}
