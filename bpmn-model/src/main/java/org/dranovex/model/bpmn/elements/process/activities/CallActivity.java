package org.dranovex.model.bpmn.elements.process.activities;

public class CallActivity extends Activity {

	/** The id of the called process. */
	public String getCalledElement() {
		return attr("calledElement");
	}
}
