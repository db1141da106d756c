/*
 * Input association that resolves its source ref to a data element and follows a data object
 * reference through to its data object.
 */
package org.dranovex.model.bpmn.elements.process.data;

public class DataInputAssociation extends DataAssociation {

	public ItemAwareElement getSourceDataElement() {
		return getSourceDataElement(getSourceRef());
	}

	public ItemAwareElement getSourceDataElement(String sourceRef) {
		return dataElement(sourceRef);
	}
}
