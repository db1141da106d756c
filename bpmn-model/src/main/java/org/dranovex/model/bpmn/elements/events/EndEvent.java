/*
 * Model of end events; it adds nothing to the throw-event base.
 */
package org.dranovex.model.bpmn.elements.events;

public class EndEvent extends ThrowEvent {
}
