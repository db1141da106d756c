package org.dranovex.model.bpmn.elements.process.humaninteraction;

import java.util.List;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.elements.process.activities.Task;

/** A user task; its performers are given by resource roles with a formal expression. */
public class UserTask extends Task {

	/** The expression of the first humanPerformer or performer, "" when there is none. */
	public String getPerformer() {
		String s = role("humanPerformer");
		return s.isEmpty() ? role("performer") : s;
	}

	/** The expression of the first potentialOwner, "" when there is none. */
	public String getPotentialOwner() {
		return role("potentialOwner");
	}

	private String role(String kind) {
		List<XMLComplexElement> l = list(kind, XMLComplexElement.class);
		if (l.isEmpty()) {
			return "";
		}
		XMLComplexElement e = l.get(0).optional("resourceAssignmentExpression");
		XMLComplexElement x = e.element("formalExpression");
		return (x == null ? e.optional("expression") : x).toValue().trim();
	}
}
