package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;

/** A task; the model of tasks without a class of their own (task, manualTask). */
public class Task extends Activity {

	public DataInput getDataInputByItemRef(String itemRef) {
		return byItemRef(io("dataInput", DataInput.class), itemRef);
	}

	public DataOutput getDataOutputByItemRef(String itemRef) {
		return byItemRef(io("dataOutput", DataOutput.class), itemRef);
	}
}
