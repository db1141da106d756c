/*
 * Holds the single engine instance that ties the runtime together. It owns a ServiceManager built
 * with a reference back to this engine, and every service getter delegates to it. It also keeps
 * the end point manager, a script engine source, view event broadcasting and a map of instance
 * viewers keyed by global key. Services call back into the engine to fire view events and look up
 * viewers, so setChangeSupport and addInstanceViewer take effect only for events fired after them.
 */
package org.dranovex.bpmn.engine;

import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.service.ActivityService;
import org.dranovex.bpmn.engine.service.AdminService;
import org.dranovex.bpmn.engine.service.LogService;
import org.dranovex.bpmn.engine.service.ProcessService;
import org.dranovex.bpmn.engine.service.RepositoryService;
import org.dranovex.bpmn.engine.service.ServiceManager;
import org.dranovex.bpmn.engine.service.WorklistService;
import org.dranovex.bpmn.engine.service.ws.EndPointManager;
import org.dranovex.bpmn.engine.service.ws.EndPointService;

public class BPMEngine {
	
	//----------------------------------
	// BPMN Engine singleton
	private static final BPMEngine ENGINE = new BPMEngine();
	
	public static BPMEngine getEngine() {
		return ENGINE;
	}
	
	//----------------------------------
	//Service Manager
	private ServiceManager serviceManager = new ServiceManager(this);

	//----------------------------------
	//End Point Service context
	private EndPointManager endPointManager = new EndPointManager();
	
	private BPMEngine() {
	}
	
	public void start() {
		// Publishing runs on its own thread, so start() returns at once and callers are not told
		// when publishing ends.
		new Thread("Start BPMN Engine") {
			public void run() {
				serviceManager.getEndPointService().startAllEndpoints();
			}
		}.start();
	}

	/**
	 * Stops the published end points; their rows stay, so the next start() publishes them again.
	 */
	public void stop() {
		// The URIs come from the persisted end point list rather than from what is currently live,
		// so every stored end point gets a stop request.
		for (String endPointURI : JdbcDao.getDao().getAllEndPoints()) {
			serviceManager.getEndPointService().stopEndpoint(endPointURI);
		}
	}
	
	//----------------------------------
	//Script Engine
	private ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

	public ScriptEngine getScriptEngine(){
		// getEngineByName asks the factory for a new engine on each call, so variables one caller
		// binds do not appear in another caller's engine.
		ScriptEngine scriptEngine = scriptEngineManager.getEngineByName("js");
		// The compatibility script is loaded only under Nashorn and adds helpers such as
		// importPackage to scripts; if loading fails, the error is printed and the engine is still
		// returned.
		if(scriptEngine.getFactory().getNames().contains("nashorn")){
			try {
				scriptEngine.eval("load('nashorn:mozilla_compat.js');");
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}
		return scriptEngine;
	}
	
	//----------------------------------
	//Service Manager
	public ServiceManager getServiceManager() {
		return serviceManager;
	}
	
	public RepositoryService getRepositoryService() {
		return serviceManager.getRepositoryService();
	}

	public ProcessService getProcessService() {
		return serviceManager.getProcessService();
	}

	public ActivityService getActivityService() {
		return serviceManager.getActivityService();
	}
	
	public WorklistService getWorklistService() {
		return serviceManager.getWorklistService();
	}
	
	public EndPointService getEndPointService() {
		return serviceManager.getEndPointService();
	}
	
	public AdminService getAdminService() {
		return serviceManager.getAdminService();
	}
	
	public LogService getLogService() {
		return serviceManager.getLogService();
	}
	
	//-------------------------------
	//End Point Service context
	public EndPointManager getEndPointManager() {
		return endPointManager;
	}

	public void setEndPointManager(EndPointManager endPointManager) {
		this.endPointManager = endPointManager;
	}
	
	
	//------------------------------------
	// Instance Viewers
	private PropertyChangeSupport changeSupport;

    public void setChangeSupport(PropertyChangeSupport changeSupport){
    	this.changeSupport = changeSupport;
    }

	//Instance: view.instanceChange, view.workItemChange
    public void fireViewEvent(String type, Object value) {
    	if(changeSupport != null){
    		// Type is sent as the old value and the payload as the new one, e.g.
    		// ("instanceChange", null), which differ, so listeners receive it; with no change
    		// support set the event is dropped.
    		changeSupport.firePropertyChange("view", type, value);
    	}
    }

	//global key -- instance viewer
	private Map<String, InstanceViewer> instanceViewers = new HashMap<String, InstanceViewer>();

	public InstanceViewer getInstanceViewer(String globalKey){
		return instanceViewers.get(globalKey);
	}

	public void addInstanceViewer(String globalKey, InstanceViewer instanceViewer){
		instanceViewers.put(globalKey, instanceViewer);
	}
	
	//------------------------------------
	// WebService Port
	public String webservicePort = "1129";

	public String getWebservicePort() {
		return webservicePort;
	}

	public void setWebservicePort(String webservicePort) {
		this.webservicePort = webservicePort;
	}

	//------------------------------------
	// Logger
	public Logger getLogger() {
		// LogService never holds null, so this returns either the last logger set or a
		// DefaultLogger.
		return serviceManager.getLogService().getLogger();
	}

	public void setLogger(Logger logger) {
		serviceManager.getLogService().setLogger(logger);
	}
}
