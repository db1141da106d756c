package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** A message flow between pools or their nodes. */
public class MessageFlow extends BaseElement {

	/** The flow node or pool the flow points at. */
	public XMLElement getTargetElement() {
		return resolve(attr("targetRef"));
	}
}
