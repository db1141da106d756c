/*
 * Model of receive tasks; it adds nothing to the Task lookups.
 */
package org.dranovex.model.bpmn.elements.process.activities;

public class ReceiveTask extends Task {
}
