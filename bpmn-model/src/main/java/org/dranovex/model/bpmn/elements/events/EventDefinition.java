package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An event definition; the model of those without a class of their own (timer, signal...). */
public class EventDefinition extends BaseElement {
}
