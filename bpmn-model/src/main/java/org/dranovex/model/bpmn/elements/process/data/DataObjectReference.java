/*
 * Points at a data object through its dataObjectRef attribute, with strip applied.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.bpmn.elements.core.common.FlowElement;

public class DataObjectReference extends FlowElement {

	public String getDataObjectRef() {
		return strip(attr("dataObjectRef"));
	}
}
