/*
 * Thin layer over the DAO for storing, listing, deleting and reading BPMN definitions, with one
 * piece of logic of its own: parsing stored definition bytes into a Definitions model.
 */
package org.dranovex.bpmn.engine.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

public class RepositoryService {
	
	private ServiceManager serviceManager;
	
	public RepositoryService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
	}
	
	public ServiceManager getServiceManager(){
		return serviceManager;
	}
	
	public List<Map<String, Object>> getBPMNDefinitionList(){
		return JdbcDao.getDao().getBPMNDefinitionList();
	}
		
	public Long createDefinition(Map<String, Object> record){
		return JdbcDao.getDao().createDefinition(record);
	}
	
	public void deleteDefinition(Long defId) {
		JdbcDao.getDao().deleteDefinition(defId);
	}
	
	/**
	 * Decodes the bytes with a new codec on each call, then initialises imported elements with an
	 * empty string before returning. ProcessService calls this with def_content when creating
	 * instances, so a definition is parsed again for each creation call and not cached.
	 */
	public Definitions getBPMNDefinition(byte[] bpmnContent) {
		//parse bpmn definition
		BPMNModelCodec bpmnCodec = new BPMNModelCodec();
		InputStream input = new ByteArrayInputStream(bpmnContent);
		Definitions def = bpmnCodec.decode(input);
		def.initImportedElements("");
		return def;
	}
		
	public Object[] getBPMNDefinitionByInstance(Long processInstanceId){
		return JdbcDao.getDao().getBPMNDefinitionByInstance(processInstanceId);
	}
		
	public InputStream getBPMNDefinitionContent(Long defId){
		return JdbcDao.getDao().getBPMNDefinitionContent(defId);
	}
		
	public Object[] getBPMNDefinitionContentByInstance(Long processInstanceId){
		return JdbcDao.getDao().getBPMNDefinitionContentByInstance(processInstanceId);
	}
	
}
