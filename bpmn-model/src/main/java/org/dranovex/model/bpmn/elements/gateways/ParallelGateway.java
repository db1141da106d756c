/*
 * Model of parallel gateways; it adds nothing to the gateway base.
 */
package org.dranovex.model.bpmn.elements.gateways;

public class ParallelGateway extends Gateway {
}
