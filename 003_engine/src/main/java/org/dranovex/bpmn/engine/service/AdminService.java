/*
 * Keeps only the ServiceManager it was created with and returns it on request.
 */
package org.dranovex.bpmn.engine.service;

public class AdminService {

	private ServiceManager serviceManager;

	public AdminService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager(){
		return serviceManager;
	}

}
