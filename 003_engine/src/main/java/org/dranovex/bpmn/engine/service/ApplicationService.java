/*
 * Stores the ServiceManager passed at construction and hands it back; it holds nothing else.
 */
package org.dranovex.bpmn.engine.service;

public class ApplicationService {

	private ServiceManager serviceManager;

	public ApplicationService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager(){
		return serviceManager;
	}

}
