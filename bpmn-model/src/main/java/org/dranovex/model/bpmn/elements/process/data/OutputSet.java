/*
 * Output set model that turns its dataOutputRefs entries into the data outputs they name.
 */
package org.dranovex.model.bpmn.elements.process.data;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

public class OutputSet extends BaseElement {

	/** The elements of {@code <dataOutputRefs>} in order. */
	public List<DataOutput> getRefDataOutputs() {
		List<DataOutput> l = new ArrayList<DataOutput>();
		for (XMLElement ref : list("dataOutputRefs")) {
			// A ref that does not resolve to a DataOutput is skipped, so three refs with one
			// unresolved give a list of two.
			DataOutput d = resolve(ref.toValue(), DataOutput.class);
			if (d != null) {
				l.add(d);
			}
		}
		return l;
	}
}
