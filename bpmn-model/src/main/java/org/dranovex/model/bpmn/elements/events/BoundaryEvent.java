package org.dranovex.model.bpmn.elements.events;

/** An event attached to an activity (attachedToRef). */
public class BoundaryEvent extends CatchEvent {
}
