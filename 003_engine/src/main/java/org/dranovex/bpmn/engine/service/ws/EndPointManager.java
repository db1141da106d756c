/*
 * Maps an endpoint URI to the class of a registered endpoint. Each request for that URI therefore
 * gets a fresh instance built by the class's no-argument constructor. Registering a second
 * endpoint with the same URI replaces the first one's class.
 */
package org.dranovex.bpmn.engine.service.ws;

import java.util.HashMap;
import java.util.Map;

public class EndPointManager {

    protected Map<String, Class<? extends WSEndPoint>> endpointClasses = new HashMap<String, Class<? extends WSEndPoint>>();

    public void addWSEndPoint(WSEndPoint endpoint) {
        endpointClasses.put(endpoint.getURI(), endpoint.getClass());
    }

    public void removeWSEndPoint(WSEndPoint endpoint) {
        endpointClasses.remove(endpoint.getURI());
    }

    /**
     * An unknown URI, or a class that fails to instantiate, falls back to a new Inbound, so the
     * result is never null.
     */
    public WSEndPoint createEndPointObject(String endPointURI) {
        WSEndPoint endPoint = null;
        try {
            Class endpointClass = endpointClasses.get(endPointURI);
            if (endpointClass != null) {
                endPoint = (WSEndPoint) endpointClass.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (endPoint == null) {
            endPoint = new Inbound();
        }
        return endPoint;
    }
}
