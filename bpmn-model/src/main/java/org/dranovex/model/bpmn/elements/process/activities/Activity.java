/*
 * Models activities, whose data sits in property children and in the ioSpecification's inputs,
 * outputs and input/output sets. Lookups by id or name scan those lists in document order, and the
 * first match wins. getProcessProperties climbs to the top-level process through BPMNModelUtils.
 * getBoundaryEvents scans sibling elements, because boundary events sit next to their host, not
 * inside it.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.InputSet;
import org.dranovex.model.bpmn.elements.process.data.OutputSet;
import org.dranovex.model.bpmn.elements.process.data.Property;

/** An activity (tActivity): its data lives in properties and the ioSpecification. */
public abstract class Activity extends FlowNode {

	/** The standard or multi-instance loop characteristics, or null. */
	public LoopCharacteristics getLoopCharacteristics() {
		// Scans the direct children in document order and returns the first one of either loop
		// subclass.
		for (XMLElement e : getXMLElements()) {
			if (e instanceof LoopCharacteristics) {
				return (LoopCharacteristics) e;
			}
		}
		return null;
	}

	/**
	 * Only the ioSpecification is searched; a dataInput placed elsewhere is not found.
	 */
	public DataInput getDataInput(String id) {
		return byId(io("dataInput", DataInput.class), id);
	}

	public DataOutput getDataOutput(String id) {
		return byId(io("dataOutput", DataOutput.class), id);
	}

	/** The data inputs (DataInput items). */
	@SuppressWarnings("rawtypes")
	public List getDataInputs() {
		return io("dataInput", DataInput.class);
	}

	/** The data outputs (DataOutput items). */
	@SuppressWarnings("rawtypes")
	public List getDataOutputs() {
		return io("dataOutput", DataOutput.class);
	}

	public List<XMLElement> getDataInOuts() {
		// Inputs come first, so positions 0 to n-1 hold the inputs and the outputs follow.
		List<XMLElement> l = io("dataInput", XMLElement.class);
		l.addAll(io("dataOutput", XMLElement.class));
		return l;
	}

	public List<XMLElement> getPropertyList() {
		return list("property");
	}

	/**
	 * Returns the first property whose name equals the argument, or null when none does.
	 */
	public Property getPropertyByName(String name) {
		for (Property p : list("property", Property.class)) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public List<XMLElement> getDataInputAssociationList() {
		return list("dataInputAssociation");
	}

	public List<XMLElement> getDataOutputAssociationList() {
		return list("dataOutputAssociation");
	}

	public SequenceFlow getDefaultSequenceFlow() {
		return defaultFlow();
	}

	/** The properties of the enclosing process. */
	public List<XMLElement> getProcessProperties() {
		// getParentProcess goes up to the top-level process (the test gets the outer process for a
		// node inside a sub-process), so nested activities see the outer process's properties.
		return BPMNModelUtils.getParentProcess(this).getPropertyList();
	}

	/** The first input set (an empty one when there is none). */
	public InputSet getInputSet() {
		// When the ioSpecification has no input set, a new InputSet is returned instead of null,
		// so callers need no null check.
		List<InputSet> l = io("inputSet", InputSet.class);
		return l.isEmpty() ? new InputSet() : l.get(0);
	}

	public OutputSet getOutputSet() {
		// Like getInputSet: the first output set, or a new OutputSet when there is none.
		List<OutputSet> l = io("outputSet", OutputSet.class);
		return l.isEmpty() ? new OutputSet() : l.get(0);
	}

	/** The boundary events attached to this activity. */
	public Set<BoundaryEvent> getBoundaryEvents() {
		// LinkedHashSet keeps the siblings' document order and keeps each event only once.
		Set<BoundaryEvent> s = new LinkedHashSet<BoundaryEvent>();
		for (XMLElement e : siblings()) {
			// A boundary event names its host through attachedToRef, and strip is applied to that
			// value before it is compared with this activity's id.
			if (e instanceof BoundaryEvent && strip(((BoundaryEvent) e).attr("attachedToRef")).equals(getId())) {
				s.add((BoundaryEvent) e);
			}
		}
		return s;
	}
}
