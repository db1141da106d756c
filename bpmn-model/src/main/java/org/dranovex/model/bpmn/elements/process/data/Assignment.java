package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An assignment of a data association: JavaScript expressions {@code <from>} and {@code <to>}. */
public class Assignment extends BaseElement {

	public XMLElement getFromExpression() {
		return optional("from");
	}

	public XMLElement getToExpression() {
		return optional("to");
	}
}
