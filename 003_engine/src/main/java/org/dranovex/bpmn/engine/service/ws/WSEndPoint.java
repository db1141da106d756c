package org.dranovex.bpmn.engine.service.ws;

/**
 * Implemented by the web-service implementors; EndPointService sets the port and URI and builds
 * the address from them.
 */
public interface WSEndPoint {

    public String getURI();

    public void setURI(String endPointURI);

    public String getPort();

    public void setPort(String port);
}
