/*
 * Input set model that turns its dataInputRefs entries into the data inputs they name.
 */
package org.dranovex.model.bpmn.elements.process.data;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

public class InputSet extends BaseElement {

	/** The elements of {@code <dataInputRefs>} in order. */
	public List<DataInput> getRefDataInputs() {
		List<DataInput> l = new ArrayList<DataInput>();
		for (XMLElement ref : list("dataInputRefs")) {
			// A ref that does not resolve to a DataInput is skipped, so the result can be shorter
			// than the ref list.
			DataInput d = resolve(ref.toValue(), DataInput.class);
			if (d != null) {
				l.add(d);
			}
		}
		return l;
	}
}
