package org.dranovex.model.bpmn.elements.process.data;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** A data association: source and target refs, assignments and a transformation script. */
public abstract class DataAssociation extends BaseElement {

	/** The first sourceRef, "" when unset. */
	public String getSourceRef() {
		List<XMLElement> l = list("sourceRef");
		return l.isEmpty() ? "" : strip(l.get(0).toValue());
	}

	public String getTargetRef() {
		return strip(text("targetRef"));
	}

	public List<XMLElement> getAssignmentList() {
		return list("assignment");
	}

	/** The transformation; its value is "" when there is none. */
	public XMLElement getTransformationExpression() {
		return optional("transformation");
	}

	/** The data element with that id; a data object reference leads to its data object. */
	protected ItemAwareElement dataElement(String ref) {
		XMLElement e = resolve(ref);
		if (e instanceof DataObjectReference) {
			e = resolve(((DataObjectReference) e).getDataObjectRef());
		}
		return e instanceof ItemAwareElement ? (ItemAwareElement) e : null;
	}
}
