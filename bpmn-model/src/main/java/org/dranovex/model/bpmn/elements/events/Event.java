package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.Message;

/** An event (tEvent). */
public abstract class Event extends FlowNode {

	/** The event definitions held inline, then those referenced by eventDefinitionRef. */
	public List<XMLElement> getAllEventDefinitionList() {
		List<XMLElement> l = list("eventDefinitions");
		for (XMLElement ref : list("eventDefinitionRef")) {
			XMLElement e = resolve(ref.toValue());
			if (e != null) {
				l.add(e);
			}
		}
		return l;
	}

	/** The first event definition, or null. */
	public EventDefinition getEventDefinition() {
		for (XMLElement e : getAllEventDefinitionList()) {
			if (e instanceof EventDefinition) {
				return (EventDefinition) e;
			}
		}
		return null;
	}

	/** The message of the event's message definition, or null. */
	@Override
	public Message getMessage() {
		for (XMLElement e : getAllEventDefinitionList()) {
			if (e instanceof MessageEventDefinition) {
				return resolve(((MessageEventDefinition) e).attr("messageRef"), Message.class);
			}
		}
		return null;
	}
}
