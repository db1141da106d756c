package org.dranovex.model.bpmn.elements.process.activities;

public class BusinessRuleTask extends Task {

	/** The decision reference "model:decision", "" when unset. */
	public String getImplementation() {
		return attr("implementation");
	}
}
