/*
 * Resolves a user or group id to a user name by reading the user record through the shared DAO.
 */
package org.dranovex.bpmn.engine.service;

import java.util.Map;

import org.dranovex.bpmn.engine.persistence.JdbcDao;

public class PerformerService {

	private ServiceManager serviceManager;

	public PerformerService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager(){
		return serviceManager;
	}

	public String getUsername(String userOrGroupId){
		// A null or empty id returns an empty string without querying the DAO; otherwise the
		// userName entry of the fetched record is returned.
		String userName = "";
		if(userOrGroupId != null && ! userOrGroupId.isEmpty()){
			Map<String, Object> map = JdbcDao.getDao().getUser(userOrGroupId);
			userName = (String)map.get("userName");
		}
		return userName;
	}

}
