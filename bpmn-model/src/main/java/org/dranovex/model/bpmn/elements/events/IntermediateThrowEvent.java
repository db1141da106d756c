/*
 * Model of intermediate throw events; it adds nothing to the throw-event base.
 */
package org.dranovex.model.bpmn.elements.events;

public class IntermediateThrowEvent extends ThrowEvent {
}
