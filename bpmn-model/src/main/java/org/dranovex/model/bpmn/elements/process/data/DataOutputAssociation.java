/*
 * Output association that resolves its target ref to a data element and follows a data object
 * reference through to its data object.
 */
package org.dranovex.model.bpmn.elements.process.data;

public class DataOutputAssociation extends DataAssociation {

	public ItemAwareElement getTargetDataElement() {
		return getTargetDataElement(getTargetRef());
	}

	public ItemAwareElement getTargetDataElement(String targetRef) {
		return dataElement(targetRef);
	}
}
