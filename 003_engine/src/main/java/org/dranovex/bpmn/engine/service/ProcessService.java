/*
 * Creates, starts, ends and controls process instances, storing all state through the shared DAO
 * and reaching the other services through the ServiceManager. Creation gives every instance built
 * in one call the same global key and writes one data row per property, data object and data
 * in/out. startProcess marks the instance running and hands the starting flow nodes to
 * ActivityService. State changes fire view events, and viewers are found on the engine by the
 * instance's global key.
 */
package org.dranovex.bpmn.engine.service;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.script.ScriptEngine;

import org.w3c.dom.Document;
import org.dranovex.bpmn.engine.InstanceViewer;
import org.dranovex.bpmn.engine.Logger;
import org.dranovex.bpmn.engine.States;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

public class ProcessService {

	private ServiceManager serviceManager;

	public ProcessService(ServiceManager serviceManager){
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager(){
		return serviceManager;
	}

	private Logger getLogger(){
		return serviceManager.getLogService().getLogger();
	}

	//create a process instance for each starting process
	//initial data values come from the definition's data elements
	public Map<Long, BPMNProcess> createProcessInstances(Map<String, Object> bpmnDefRecord, String userCode) {
		// A null Definitions makes the next overload parse def_content from the record.
		return createProcessInstances(bpmnDefRecord, userCode, (Definitions) null);
	}

	public Map<Long, BPMNProcess> createProcessInstances(Map<String, Object> bpmnDefRecord, 
			String userCode, Definitions def) {
		String bpmnDefId = (String) bpmnDefRecord.get("def_id");
		Integer bpmnVersion = (Integer) bpmnDefRecord.get("version");

		if(def == null){
			def = serviceManager.getRepositoryService().getBPMNDefinition((byte[]) bpmnDefRecord.get("def_content"));
		}

		// Key format is def_id:version:millis:random(0-9999); for def_id order and version 3 it
		// reads order:3:<millis>:<n>. Every instance from this call shares it, which is how
		// viewers and active-instance checks group them.
		String globalKey = new StringBuilder().append(bpmnDefId).append(":").append(bpmnVersion)
			.append(":").append(System.currentTimeMillis()).append(":").append(new Random().nextInt(10000)).toString();

		Map<Long, BPMNProcess> results = new HashMap<Long, BPMNProcess>();
		// Creates one instance per starting process, so a definition with two starting processes
		// yields two ids in the returned map, each mapped to its process.
		for(BPMNProcess startingProcess : def.getStartingProcesses()){
			Long processInstanceId = JdbcDao.getDao().createProcessInstance(startingProcess, bpmnDefRecord, globalKey,
					userCode);
			//create process-level data variables
			List dataList = startingProcess.getPropertyList();
			dataList.addAll(startingProcess.getDataObjects());
			dataList.addAll(startingProcess.getDataInOuts());
			for(Object obj : dataList){
				ItemAwareElement data = (ItemAwareElement)obj;
				Object value = data.getData(); 
				// Complex values held as model elements are encoded to XML text before storage;
				// all other values are stored unchanged.
				if(data.isComplexData() && value instanceof XMLComplexElement){
					Document document = XMLModelUtils.createDocument();
					XMLModelCodec dataCodec = new XMLModelCodec();
					dataCodec.encode(document, (XMLComplexElement)value);
					value = XMLModelUtils.getXml(document);
				} 
				// Sub-process id 0 and loop counter 0 are passed for these process-level rows,
				// with false as the last flag.
				JdbcDao.getDao().createProcessInstanceData(processInstanceId, (long)0, 0, data, value, data.isComplexData(), false);
			}
			
			results.put(processInstanceId, startingProcess);
		}
		return results;
	}
	
	//create a process instance for each starting process
	//initial data values are looked up by data name in the given map
	public Map<Long, BPMNProcess> createProcessInstances(Map<String, Object> bpmnDefRecord, 
			String userCode, Map<String, Object> inputDatas) {
		String bpmnDefId = (String) bpmnDefRecord.get("def_id");
		Integer bpmnVersion = (Integer) bpmnDefRecord.get("version");
		Definitions def = serviceManager.getRepositoryService().getBPMNDefinition((byte[]) bpmnDefRecord.get("def_content"));

		String globalKey = new StringBuilder().append(bpmnDefId).append(":").append(bpmnVersion)
			.append(":").append(System.currentTimeMillis()).append(":").append(new Random().nextInt(10000)).toString();

		Map<Long, BPMNProcess> results = new HashMap<Long, BPMNProcess>();
		for(BPMNProcess startingProcess : def.getStartingProcesses()){
			Long processInstanceId = JdbcDao.getDao().createProcessInstance(startingProcess, bpmnDefRecord, globalKey,
					userCode);
			//create process-level data variables
			List dataList = startingProcess.getPropertyList();
			dataList.addAll(startingProcess.getDataObjects());
			dataList.addAll(startingProcess.getDataInOuts());
			for(Object obj : dataList){
				ItemAwareElement data = (ItemAwareElement)obj;
				// Values come only from inputDatas by data name; a missing name or a null map
				// stores null, and element data from the definition is not used.
				Object value = (inputDatas == null ? null : inputDatas.get(data.getName())); 
				JdbcDao.getDao().createProcessInstanceData(processInstanceId, (long)0, 0, data, value, data.isComplexData(), false);
			}
			
			results.put(processInstanceId, startingProcess);
		}
		return results;
	}
	
	/**
	 * Creates a single instance for a process the caller has already chosen, using the DAO
	 * overload without global key or user. Values come from inputDatas by name, and rows are
	 * written with the last flag set to true.
	 */
	public Long createProcessInstance(BPMNProcess process, Map<?, ?> record, Map<String, Object> inputDatas) {
		Long processInstanceId = JdbcDao.getDao().createProcessInstance(process, record);
		//create process-level data variables
		List dataList = process.getPropertyList();
		dataList.addAll(process.getDataObjects());
		dataList.addAll(process.getDataInOuts());
		for(Object obj : dataList){
			ItemAwareElement data = (ItemAwareElement)obj;
			Object value = (inputDatas == null ? null : inputDatas.get(data.getName())); 
			JdbcDao.getDao().createProcessInstanceData(processInstanceId, (long)0, 0, data, value, data.isComplexData(), true);
		}
		
		return processInstanceId;
	}
	
	/**
	 * Maps element id to element for what the flow element may read: data objects accessible from
	 * its parent, plus process properties when it is an Activity or SequenceFlow. A duplicate id
	 * keeps the last element added, and the DAO returns the instance's rows for these ids.
	 */
	public List<Map<String, Object>> getAccessibleProcessInstanceData(FlowElement flowElement, Long processInstanceId){
		Map<String, XMLElement> accessibleDataMap = new HashMap<String, XMLElement>();
		List<XMLElement> accessibleDatas = new ArrayList<XMLElement>();
		accessibleDatas.addAll(flowElement.getParent().getAccessibleDataObjects());
		if(flowElement instanceof Activity){
			accessibleDatas.addAll(((Activity)flowElement).getProcessProperties());
		}else if(flowElement instanceof SequenceFlow){
			accessibleDatas.addAll(((SequenceFlow)flowElement).getProcessProperties());
		}
		for(XMLElement accessibleData : accessibleDatas){
			accessibleDataMap.put(((BaseElement)accessibleData).getId(), accessibleData);
		}
		
		return getProcessInstanceData(accessibleDataMap, processInstanceId);
	}
	
	/**
	 * Binds each accessible row's data_value under its data_name in the script engine, so scripts
	 * read instance data as plain variables.
	 */
	public void setProcessDataVariables(ScriptEngine scriptEngine, Long processInstanceId, FlowElement flowElement) {
		//initial activity input data/properties
		for(Map<String, Object> dataMap : getAccessibleProcessInstanceData(flowElement, processInstanceId)){
			//set variables to script engine
			Object value = dataMap.get("data_value");
			// When no plain value is stored and the element has a schema, an empty element is
			// built from that schema and filled from data_xml_value when it holds bytes, so
			// scripts get a model element instead of null.
			if(value == null){
				ItemAwareElement dataElement = (ItemAwareElement)dataMap.get("data_element");
				XMLComplexElement schemaElement = dataElement.getStructure();
				if(schemaElement != null){ //complex data
					XMLComplexElement instanceElement = XMLModelUtils.generateXmlFromSchema(schemaElement);
					Object xmlValue = dataMap.get("data_xml_value");
					if(xmlValue instanceof byte[]){
						XMLModelCodec dataCodec = new XMLModelCodec();
						Document doc = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])xmlValue));
						dataCodec.decode(doc.getDocumentElement(), instanceElement);
					}
					value = instanceElement;
				}
			}
			scriptEngine.put(dataMap.get("data_name").toString(), value);
		}
	}

	public List<Map<String, Object>> getProcessInstanceData(Map<String, XMLElement> accessibleDataMap, Long processInstanceId){
		return JdbcDao.getDao().getProcessInstanceData(accessibleDataMap, processInstanceId);
	}
	
	public List<Object> getSubProcessInstancesData(
			Long processInstanceId, Long subProcessInstanceId, String dataId, boolean isComplex){
		return JdbcDao.getDao().getSubProcessInstancesData(processInstanceId, subProcessInstanceId, dataId, isComplex);
	}

	public Object getProcessInstanceData(Long processInstanceId, String dataId, boolean isComplex){
		// Null sub-process id and loop counter select the process-level value.
		return JdbcDao.getDao().getProcessInstanceData(processInstanceId, null, null, dataId, isComplex);
	}

	public Object getProcessInstanceData(Long processInstanceId, Long subProcessInstanceId, Integer loopCounter, 
			String dataId, boolean isComplex){
		return JdbcDao.getDao().getProcessInstanceData(processInstanceId, subProcessInstanceId, loopCounter, dataId, isComplex);
	}

	public void updateProcessInstanceData(Long processInstanceId, String dataId, Object value, boolean isComplex, boolean isBytesValue){
		JdbcDao.getDao().updateProcessInstanceData(processInstanceId, dataId, value, isComplex, isBytesValue);
	}

	public List<Map<String, Object>> getProcessInstanceList(){
		return JdbcDao.getDao().getProcessInstanceList(null);
	}

	public List<Map<String, Object>> getProcessInstanceList(String instanceState){
		return JdbcDao.getDao().getProcessInstanceList(instanceState);
	}
	
	public List<Map<String, Object>> getProcessInstances(String globalKey){
		return JdbcDao.getDao().getProcessInstances(globalKey, null);
	}
	
	public List<Map<String, Object>> getActiveProcessInstances(String globalKey){
		// Filters by States.OPEN, the parent of every open substate; highLightProcess treats an
		// empty result as meaning that all instances sharing the key have finished.
		return JdbcDao.getDao().getProcessInstances(globalKey, States.OPEN);
	}
	
	public Map<String, Object> getProcessInstance(String processId, String globalKey){
		return JdbcDao.getDao().getProcessInstance(processId, globalKey);
	}
	
	public Map<String, Object> getProcessInstance(Long processInstanceId){
		return JdbcDao.getDao().getProcessInstance(processInstanceId);
	}

	/**
	 * Logs first; the state is set to open.running only when starting flow nodes exist. With none,
	 * no state is written and null is returned instead of the id.
	 */
	public Long startProcess(Long processInstanceId, BPMNProcess process) {
		getLogger().logStartProcess(processInstanceId, process);
		List<FlowNode> startingFlowNodes = process.getStartingFlowNodes();
		if(!startingFlowNodes.isEmpty()){
			changeProcessInstanceState(processInstanceId, States.OPEN_RUNNING);
			for(FlowNode node : startingFlowNodes){
				serviceManager.getActivityService().startActivity(processInstanceId, node);
			}
			return processInstanceId;
		}
		return null;
	}

	/**
	 * Unlike startProcess, no state is written here. Each starting node is started under both ids
	 * with 0 as the third argument, and the logger receives the parent id.
	 */
	public Long startSubProcess(Long processInstanceId, Long parentInstanceId, SubProcess subProcess) {
		getLogger().logStartSubProcess(parentInstanceId, subProcess);
		List<FlowNode> startingFlowNodes = subProcess.getStartingFlowNodes();
		if(!startingFlowNodes.isEmpty()){
			for(FlowNode node : startingFlowNodes){
				serviceManager.getActivityService().startActivity(processInstanceId, parentInstanceId, 0, node);
			}
			return processInstanceId;
		}
		return null;
	}

	
	public void completeProcess(Long processInstanceId, BPMNProcess process) {
		getLogger().logCompleteProcess(processInstanceId, process);
		// State is written before highlighting so that, when this was the last open instance under
		// the key, highLightProcess finds none active and pushes the record to the viewer.
		changeProcessInstanceState(processInstanceId, States.CLOSED_COMPLETED);
		
		highLightProcess(processInstanceId, false);
	}
	
	public void highLightProcess(Long processInstanceId, boolean force) {
		//high light viewer
		Map<String, Object> performedInstance = getProcessInstance(processInstanceId);
		// Without force, the viewer is updated only once no instance sharing the global key is
		// open. If one call created two instances, completing the first does nothing and
		// completing the second pushes the record.
		if(force || getActiveProcessInstances((String)performedInstance.get("global_key")).isEmpty()){
			InstanceViewer instanceViewer = serviceManager.getEngine().getInstanceViewer((String)performedInstance.get("global_key"));
			if(instanceViewer != null){
				instanceViewer.setProcessInstance(performedInstance);
			}
		}
	}
	
	public void clearHighLights(Long processInstanceId) {
		//high light viewer
		Map<String, Object> performedInstance = getProcessInstance(processInstanceId);
		InstanceViewer instanceViewer = serviceManager.getEngine().getInstanceViewer((String)performedInstance.get("global_key"));
		if(instanceViewer != null){
			instanceViewer.clearHighLights(performedInstance);
		}
	}

	/**
	 * Routing state writes through here pairs each DAO update with an instanceChange view event.
	 */
	public void changeProcessInstanceState(Long processInstanceId, String state){
		JdbcDao.getDao().changeProcessInstanceState(processInstanceId, state);
		
		serviceManager.getEngine().fireViewEvent("instanceChange", null);
	}
	
	/**
	 * Stops end points first, then terminates open work items and activity instances, then closes
	 * the instance as closed.terminated. instanceChange fires twice, once inside
	 * changeProcessInstanceState and once below.
	 */
	public void terminateProcess(Long processInstanceId) {
		//stop all end point instances
		serviceManager.getEndPointService().stopEndpoints(processInstanceId);
		//terminate work items
		List<Map<String, Object>> workItemList = serviceManager.getWorklistService().getActiveWorkItem(processInstanceId);
		for(Map<String, Object> workItem : workItemList){
			serviceManager.getWorklistService().terminateWorkItem((Long)workItem.get("id"));
		}
		//terminate activity instances
		List<Map<String, Object>> activityList = serviceManager.getActivityService().getActiveActivityInstances(processInstanceId);
		for(Map<String, Object> activity : activityList){
			serviceManager.getActivityService().terminateActivity((Long)activity.get("id"));
		}
		changeProcessInstanceState(processInstanceId, States.CLOSED_TERMINATED);
		
		serviceManager.getEngine().fireViewEvent("instanceChange", null);
		serviceManager.getEngine().fireViewEvent("workItemChange", null);
	}
	
	/**
	 * Only work items are suspended; activity instances keep their state while the instance moves
	 * to open.notRunning.suspended.
	 */
	public void suspendProcess(Long processInstanceId) {
		//suspend open work items
		List<Map<String, Object>> workItemList = serviceManager.getWorklistService().getActiveWorkItem(processInstanceId);
		for(Map<String, Object> workItem : workItemList){
			serviceManager.getWorklistService().changeWorkItemState((Long)workItem.get("id"), States.OPEN_SUSPENDED);
		}
		changeProcessInstanceState(processInstanceId, States.OPEN_NOT_RUNNING_SUSPENDED);

		serviceManager.getEngine().fireViewEvent("instanceChange", null);
		serviceManager.getEngine().fireViewEvent("workItemChange", null);
	}

	public void resumeProcess(Long processInstanceId) {
		//resume suspended work items: in the state they were created in, running when they have an owner
		List<Map<String, Object>> workItemList = serviceManager.getWorklistService().getActiveWorkItem(processInstanceId);
		for(Map<String, Object> workItem : workItemList){
			// Items in other open states are left alone; for those changed, the owner value must
			// be a non-null string for the emptiness test.
			if(States.OPEN_SUSPENDED.equals(workItem.get("state"))){
				serviceManager.getWorklistService().changeWorkItemState((Long)workItem.get("id"),
						((String)workItem.get("owner")).isEmpty() ? States.OPEN_NOT_RUNNING : States.OPEN_RUNNING);
			}
		}
		// Sets open.running whatever the instance's previous state was.
		changeProcessInstanceState(processInstanceId, States.OPEN_RUNNING);

		serviceManager.getEngine().fireViewEvent("instanceChange", null);
		serviceManager.getEngine().fireViewEvent("workItemChange", null);
	}

	//delete all records related to the process instance
	public void deleteProcessInstance(Long processInstanceId) {
		//delete work items
		List<Map<String, Object>> workItemList = serviceManager.getWorklistService().getWorkItem(processInstanceId);
		for(Map<String, Object> workItem : workItemList){
			serviceManager.getWorklistService().deleteWorkItem((Long)workItem.get("id"));
		}
		//delete activity instances
		List<Map<String, Object>> activityList = serviceManager.getActivityService().getActivityInstances(processInstanceId);
		for(Map<String, Object> activity : activityList){
			serviceManager.getActivityService().deleteActivityInstance((Long)activity.get("id"));
		}
		JdbcDao.getDao().deleteProcessInstanceData(processInstanceId);
		JdbcDao.getDao().deleteProcessInstance(processInstanceId);
		
		serviceManager.getEngine().fireViewEvent("instanceChange", null);
	}
	
}
