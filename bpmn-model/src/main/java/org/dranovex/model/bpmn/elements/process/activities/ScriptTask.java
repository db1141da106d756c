package org.dranovex.model.bpmn.elements.process.activities;

public class ScriptTask extends Task {

	/** The JavaScript text, "" when there is none. */
	public String getScript() {
		return text("script");
	}
}
