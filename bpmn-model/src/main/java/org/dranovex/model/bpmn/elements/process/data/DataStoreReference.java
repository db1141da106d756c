/*
 * Points at a data store through its dataStoreRef attribute, with strip applied.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.bpmn.elements.core.common.FlowElement;

public class DataStoreReference extends FlowElement {

	public String getDataStoreRef() {
		return strip(attr("dataStoreRef"));
	}
}
