/*
 * Model of start events; it adds nothing to the catch-event base.
 */
package org.dranovex.model.bpmn.elements.events;

public class StartEvent extends CatchEvent {
}
