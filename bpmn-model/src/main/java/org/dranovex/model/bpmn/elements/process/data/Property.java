/*
 * Property element that also holds a value in a plain field, alongside its XML content.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

public class Property extends BaseElement implements ItemAwareElement {

	/**
	 * Stays null until setData is called; nothing in this class fills it.
	 */
	private Object data;

	@Override
	public Object getData() {
		return data;
	}

	@Override
	public void setData(Object data) {
		this.data = data;
	}
}
