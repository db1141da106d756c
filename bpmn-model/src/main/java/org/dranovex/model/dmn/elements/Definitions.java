package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/** An imported DMN {@code <definitions>} document. */
public class Definitions extends XMLComplexElement {

	/** The {@code <decision>} with that id, or null. */
	public XMLComplexElement getDecision(String id) {
		for (XMLElement e : getXMLElements()) {
			if (e.toName().equals("decision") && ((XMLComplexElement) e).attr("id").equals(id)) {
				return (XMLComplexElement) e;
			}
		}
		return null;
	}
}
