/*
 * Holds the logger that engine services report lifecycle events to. It starts as a DefaultLogger,
 * and setLogger falls back to a new one when given null, so getLogger never returns null.
 */
package org.dranovex.bpmn.engine.service;

import org.dranovex.bpmn.engine.Logger;

public class LogService {

	private ServiceManager serviceManager;

	private Logger logger;
	
	public LogService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
		this.logger = new DefaultLogger();
	}

	public ServiceManager getServiceManager(){
		return serviceManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		if(logger == null){
			this.logger = new DefaultLogger();
		}else{
			this.logger = logger;
		}
	}
}
