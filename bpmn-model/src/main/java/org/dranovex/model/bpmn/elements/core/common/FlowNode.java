package org.dranovex.model.bpmn.elements.core.common;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/** A node of a process flow: activity, event or gateway (tFlowNode). */
public abstract class FlowNode extends FlowElement {

	public List<SequenceFlow> getIncomingSequenceFlows() {
		return flows(false);
	}

	/** Outgoing flows in document order. */
	public List<SequenceFlow> getOutgoingSequenceFlows() {
		return flows(true);
	}

	private List<SequenceFlow> flows(boolean outgoing) {
		List<SequenceFlow> l = new ArrayList<SequenceFlow>();
		for (XMLElement e : siblings()) {
			if (e instanceof SequenceFlow
					&& strip(((SequenceFlow) e).attr(outgoing ? "sourceRef" : "targetRef")).equals(getId())) {
				l.add((SequenceFlow) e);
			}
		}
		return l;
	}

	/** The message this node sends or receives, or null. */
	public Message getMessage() {
		return resolve(attr("messageRef"), Message.class);
	}

	public List<MessageFlow> getOutgoingMessageFlows() {
		return messageFlows("sourceRef");
	}

	public List<MessageFlow> getIncomingMessageFlows() {
		return messageFlows("targetRef");
	}

	private List<MessageFlow> messageFlows(String end) {
		List<MessageFlow> l = new ArrayList<MessageFlow>();
		Definitions defs = BPMNModelUtils.getDefinitions(this);
		if (defs != null) {
			for (MessageFlow f : defs.getCollaborationElements("messageFlow", MessageFlow.class)) {
				if (strip(f.attr(end)).equals(getId())) {
					l.add(f);
				}
			}
		}
		return l;
	}

	/** The outgoing flow named by the "default" attribute (an instance of the outgoing list), or null. */
	protected SequenceFlow defaultFlow() {
		for (SequenceFlow f : getOutgoingSequenceFlows()) {
			if (f.getId().equals(attr("default"))) {
				return f;
			}
		}
		return null;
	}
}
