package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;

public class MultiInstanceLoopCharacteristics extends LoopCharacteristics {

	public String getLoopDataInputRef() {
		return strip(text("loopDataInputRef"));
	}

	/** The data input named by loopDataInputRef (the activity's or the process's), or null. */
	public DataInput getLoopDataInput() {
		return resolve(text("loopDataInputRef"), DataInput.class);
	}

	public DataOutput getLoopDataOutput() {
		return resolve(text("loopDataOutputRef"), DataOutput.class);
	}

	/** The data of one iteration's input, or null. */
	public DataInput getInputDataItem() {
		return element("inputDataItem") instanceof DataInput ? (DataInput) element("inputDataItem") : null;
	}

	public DataOutput getOutputDataItem() {
		return element("outputDataItem") instanceof DataOutput ? (DataOutput) element("outputDataItem") : null;
	}
}
