/*
 * Standard loop marker: the test-before flag, the loop condition text and the maximum.
 */
package org.dranovex.model.bpmn.elements.process.activities;

public class StandardLoopCharacteristics extends LoopCharacteristics {

	public boolean isTestBefore() {
		// Only the exact text "true" counts, so an unset value or "1" gives false.
		return "true".equals(attr("testBefore"));
	}

	public String getLoopCondition() {
		return text("loopCondition");
	}

	/** The maximum as text, "" for unbounded. */
	public String getLoopMaximum() {
		return attr("loopMaximum");
	}
}
