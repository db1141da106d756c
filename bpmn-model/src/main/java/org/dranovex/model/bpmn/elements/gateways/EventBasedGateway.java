/*
 * Model of event-based gateways that reports their exclusive or parallel type.
 */
package org.dranovex.model.bpmn.elements.gateways;

public class EventBasedGateway extends Gateway {

	/** "Exclusive" (the default) or "Parallel". */
	public String getEventGatewayType() {
		// An unset attribute gives "Exclusive"; any other text is returned as written.
		return attr("eventGatewayType").isEmpty() ? "Exclusive" : attr("eventGatewayType");
	}
}
