/*
 * Model of intermediate catch events; it adds nothing to the catch-event base.
 */
package org.dranovex.model.bpmn.elements.events;

public class IntermediateCatchEvent extends CatchEvent {
}
