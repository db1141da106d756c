package org.dranovex.model.elements;

import org.dranovex.model.XMLComplexElement;

/** An {@code <import>} of a BPMN or DMN model. */
public class Import extends XMLComplexElement {

	public String getLocation() {
		return attr("location");
	}
}
