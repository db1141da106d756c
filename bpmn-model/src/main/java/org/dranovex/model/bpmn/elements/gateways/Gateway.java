package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.bpmn.elements.core.common.FlowNode;

/** A gateway; the model of those without a class of their own (complex gateway). */
public class Gateway extends FlowNode {
}
