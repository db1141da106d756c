/*
 * Gives throw events their data inputs, input associations and properties as lists of direct
 * children, with data input lookups by item ref or by id.
 */
package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.DataInput;

/** An event that throws a result; what it sends comes from its data inputs. */
public abstract class ThrowEvent extends Event {

	/**
	 * Looks among the event's own dataInput children, not in an ioSpecification as activities do.
	 */
	public DataInput getDataInputByItemRef(String itemRef) {
		return byItemRef(list("dataInput", DataInput.class), itemRef);
	}

	public DataInput getDataInput(String id) {
		return byId(list("dataInput", DataInput.class), id);
	}

	public List<XMLElement> getDataInputAssociationList() {
		return list("dataInputAssociation");
	}

	public List<XMLElement> getDataInputList() {
		return list("dataInput");
	}

	public List<XMLElement> getPropertyList() {
		return list("property");
	}
}
