package org.dranovex.bpmn.engine.service.ws;

import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Receiver published for every endpoint URI that has no WSEndPoint service of its own. The first
 * element of a SOAP body continues the process waiting on the URI, and the reply body holds
 * "Success" or "Failure".
 */
@WebServiceProvider
@ServiceMode(Service.Mode.MESSAGE)
public class Inbound implements WSEndPoint, Provider<SOAPMessage> {

    private String endPointURI;
    private String port;

    public SOAPMessage invoke(SOAPMessage request) {
        try {
            Object message = null;
            for (Iterator<?> it = request.getSOAPBody().getChildElements(); message == null && it.hasNext();) {
                Object child = it.next();
                if (child instanceof Element) {
                    // An element with child elements is complex data and is handed on as XML
                    // bytes; a leaf element as its text.
                    Element element = (Element) child;
                    message = element.getElementsByTagName("*").getLength() > 0 ? XMLModelUtils.getXml(element).getBytes() : element.getTextContent();
                }
            }
            String result = BPMEngine.getEngine().getEndPointService().invokeEndPoint(getURI(), message);
            SOAPMessage response = MessageFactory.newInstance().createMessage();
            response.getSOAPBody().addChildElement("result").addTextNode(result);
            return response;
        } catch (SOAPException e) {
            throw new WebServiceException(e);
        }
    }

    public String getURI() {
        return endPointURI;
    }

    public void setURI(String endPointURI) {
        this.endPointURI = endPointURI;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
