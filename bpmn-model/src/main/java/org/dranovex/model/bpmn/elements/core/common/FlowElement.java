package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An element of a process flow (tFlowElement); its parent is the container's {@link FlowElements}. */
public class FlowElement extends BaseElement {

	@Override
	public FlowElements getParent() {
		return parent instanceof FlowElements ? (FlowElements) parent : null;
	}

	/** The other flow elements of the same container. */
	protected java.util.List<org.dranovex.model.XMLElement> siblings() {
		return getParent() == null ? new java.util.ArrayList<org.dranovex.model.XMLElement>() : getParent().getXMLElements();
	}
}
