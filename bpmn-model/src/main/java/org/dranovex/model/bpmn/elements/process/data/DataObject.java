/*
 * Data object flow element that also holds a value in a plain field.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.bpmn.elements.core.common.FlowElement;

public class DataObject extends FlowElement implements ItemAwareElement {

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
