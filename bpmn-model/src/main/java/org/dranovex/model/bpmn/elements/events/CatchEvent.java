/*
 * Reads a catch event's data outputs, output associations and properties from its direct children;
 * each lookup returns the first match or null.
 */
package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;

/** An event that catches a trigger; what it receives goes to its data outputs. */
public abstract class CatchEvent extends Event {

	/**
	 * Both sides are prefix-stripped, so "tns:Order" matches an itemSubjectRef of "Order".
	 */
	public DataOutput getDataOutputByItemRef(String itemRef) {
		return byItemRef(list("dataOutput", DataOutput.class), itemRef);
	}

	public DataOutput getDataOutput(String id) {
		return byId(list("dataOutput", DataOutput.class), id);
	}

	public List<XMLElement> getDataOutputAssociationList() {
		return list("dataOutputAssociation");
	}

	public List<XMLElement> getDataOutputList() {
		return list("dataOutput");
	}

	public List<XMLElement> getPropertyList() {
		return list("property");
	}
}
