package org.dranovex.model.bpmn.elements.core.service;

import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/** An {@code <interface>}; its implementationRef names a port type of an imported WSDL. */
public class Interface extends BaseElement {

	/** The SOAP address of the WSDL service port that implements this interface. */
	public String getEndPointAddress() {
		return BPMNModelUtils.getDefinitions(this).getEndPointAddress(attr("implementationRef"));
	}
}
