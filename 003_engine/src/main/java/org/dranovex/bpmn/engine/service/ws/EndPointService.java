/*
 * Publishes JAX-WS endpoints for flow nodes that wait on messages, with one DAO row per waiting
 * process instance. Several rows can share a URI. Invoking a URI starts the waiting activity for
 * one row's instance and deletes that row. The endpoint is stopped only once no row remains. The
 * static endpointMap records every published endpoint by URI and is shared by every instance of
 * this service. Publishing and stopping run on background threads, so the callers return before
 * the server changes.
 */
package org.dranovex.bpmn.engine.service.ws;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.service.ServiceManager;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

public class EndPointService {

    /**
     * A key present here means the URI is published. Insertion order is kept, and access is
     * synchronized because the start and stop threads touch it.
     */
    private static Map<String, Endpoint> endpointMap = Collections.synchronizedMap(new LinkedHashMap<String, Endpoint>());
    private ServiceManager serviceManager;

    public EndPointService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public void registerEndPoint(Long processInstanceId, Long activityInstanceId, FlowNode flowElement) {
        Definitions definitions = BPMNModelUtils.getDefinitions(flowElement);
        // Definitions id "defs1" and node id "task2" give "/defs1/task2". The same node in several
        // instances yields the same URI.
        String endPointURI = new StringBuilder("/").append(definitions.getId()).append("/").append(flowElement.getId()).toString();
        JdbcDao.getDao().createEndPoint(processInstanceId, activityInstanceId, flowElement, endPointURI);
        // The row is written before publishing. If the URI is already published, startEndpoint
        // does nothing and the new row simply joins the existing ones.
        startEndpoint(endPointURI);
    }

    public String invokeEndPoint(String endPointURI, Object message) {
        // An empty row means no instance waits on this URI; the caller then gets "Failure".
        Map endPointRow = JdbcDao.getDao().getEndPointByURI(endPointURI);
        if (endPointRow.isEmpty()) {
            return "Failure";
        }
        Long processInstanceId = (Long) endPointRow.get("process_instance_id");
        // The first element holds the process id and the second the Definitions, used together to
        // find the node by the stored activity id.
        Object[] bpmn = serviceManager.getEngine().getRepositoryService().getBPMNDefinitionByInstance(processInstanceId);
        Definitions definitions = (Definitions) bpmn[1];
        FlowNode flowNode = (FlowNode) BPMNModelUtils.getFlowElement(definitions.getProcess((String) bpmn[0]), (String) endPointRow.get("activity_id"));
        serviceManager.getActivityService().messageStartActivity(processInstanceId, flowNode, message);

        // Only the row just served is deleted. The lookup is then repeated to see whether another
        // instance still waits on the same URI before the endpoint is stopped.
        JdbcDao.getDao().deleteEndPoint((Long) endPointRow.get("id"));
        endPointRow = JdbcDao.getDao().getEndPointByURI(endPointURI);
        if (endPointRow.isEmpty()) {
            stopEndpoint(endPointURI);
        }

        return "Success";
    }

    public void startAllEndpoints() {
        // Republishes persisted URIs, for instance on start-up. The endpointMap check skips
        // duplicates.
        List<String> endPoints = JdbcDao.getDao().getAllEndPoints();
        for (String endPointURI : endPoints) {
            startEndpoint(endPointURI);
        }
    }

    public void startEndpoint(String endPointURI) {
        // This check outside the lock is a quick path; the thread repeats it under the lock before
        // publishing.
        Endpoint endpoint = endpointMap.get(endPointURI);
        if (endpoint == null) {
            Thread startThread = new Thread("Start Endpoint") {
                @Override
                public void run() {
                    // One publish at a time, so a URI registered twice in quick succession is published once.
                    synchronized (endpointMap) {
                        if (endpointMap.containsKey(endPointURI)) {
                            return;
                        }
                        // JAX-WS, embedded in the engine's bundle, looks for its implementation through the
                        // context class loader; the server's threads started here inherit it.
                        setContextClassLoader(EndPointService.class.getClassLoader());
                        WSEndPoint endPointObject = serviceManager.getEngine().getEndPointManager().createEndPointObject(endPointURI);
                        endPointObject.setPort(serviceManager.getEngine().getWebservicePort());
                        endPointObject.setURI(endPointURI);

                        String endPointAddress = new StringBuilder("http://localhost:").append(endPointObject.getPort()).append(endPointObject.getURI()).toString();
                        // Requests are served on the endpoint's own threads, so that stopping it can wait for
                        // the replies being sent.
                        Endpoint endpoint = Endpoint.create(endPointObject);
                        endpoint.setExecutor(Executors.newCachedThreadPool());
                        endpoint.publish(endPointAddress);
                        // The endpoint is recorded only after publish returns.
                        endpointMap.put(endPointURI, endpoint);
                        serviceManager.getEngine().fireViewEvent("addEndPoint", endpoint.getImplementor());
                    }
                }
            };
            startThread.start();
        }
    }

    /**
     * Runs in the background and returns at once; the instance's rows are deleted first, and an
     * endpoint is stopped only when no other instance still waits on its URI.
     */
    public void stopEndpoints(final Long processInstanceId) {
        Thread stopThread = new Thread("Stop Endpoints") {
            @Override
            public void run() {
                // The URIs must be read before the rows are deleted, since the deletion removes
                // them.
                List<String> endpointUrls = JdbcDao.getDao().getEndPointsByInstance(processInstanceId);
                JdbcDao.getDao().deleteEndPointsByInstance(processInstanceId);
                for (String endPointURI : endpointUrls) {
                    // An endpoint is taken out of the map only when no rows for its URI remain.
                    // Removing it from the synchronized map lets only one caller obtain it for
                    // stopping.
                    Endpoint endpoint = JdbcDao.getDao().getEndPointByURI(endPointURI).isEmpty() ? endpointMap.remove(endPointURI) : null;
                    if (endpoint != null) {
                        stopEndpoint(endpoint);
                    }
                }
            }
        };
        stopThread.start();
    }

    public void stopEndpoint(String endPointURI) {
        // Removing first means a second call for the same URI finds nothing and starts no second
        // stop. Stopping runs on its own thread because it may wait up to 30 seconds.
        Endpoint endpoint = endpointMap.remove(endPointURI);
        if (endpoint != null) {
            Thread stopThread = new Thread("Stop Endpoint") {
                @Override
                public void run() {
                    stopEndpoint(endpoint);
                }
            };
            stopThread.start();
        }
    }

    private void stopEndpoint(Endpoint endpoint) {
        serviceManager.getEngine().fireViewEvent("removeEndPoint", endpoint.getImplementor());
        // A message still being answered (such as the one that ended the last wait) gets its reply
        // before the endpoint stops.
        ExecutorService executor = (ExecutorService) endpoint.getExecutor();
        executor.shutdown();
        try {
            // Waits at most 30 seconds for running requests, then stops the endpoint regardless.
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        endpoint.stop();
    }
}
