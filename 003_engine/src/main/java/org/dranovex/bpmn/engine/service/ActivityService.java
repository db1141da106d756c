/*
 * Runs BPMN flow nodes for a process instance and stores every activity instance, its state and
 * its data through JdbcDao. startActivity opens or reuses an instance row and calls
 * executeActivity, which copies input data in and then does the work for the node type. When that
 * returns true, completeActivity copies outputs to process scope, handles standard loops and
 * multi-instance joins, climbs out of finished subprocesses and follows outgoing flows through
 * startNextActivity. startNextActivity calls startActivity again, so a run of nodes that finish at
 * once executes as one synchronous recursion. Nodes that wait (user, receive, subprocess, call
 * activity, event gateway, message start) return false and are finished later through
 * completeActivity or messageStartActivity. Conditions and data assignments run in the shared
 * ScriptEngine after process and activity data are put into it as variables.
 */
package org.dranovex.bpmn.engine.service;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.dranovex.bpmn.engine.InstanceViewer;
import org.dranovex.bpmn.engine.Logger;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.utils.Utils;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.EndEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.EventDefinition;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.MessageEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.ScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.SendTask;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.StandardLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataObjectReference;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataStoreReference;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Keeps no state of its own besides the ServiceManager; every read and write of instance rows goes
 * through JdbcDao.getDao() on each call.
 */
public class ActivityService {

	/**
	 * Gives access to the process, worklist, endpoint and log services, the script engine and the
	 * engine's viewer and view events.
	 */
	private ServiceManager serviceManager;
	
	public ActivityService(ServiceManager serviceManager)
	{
		this.serviceManager = serviceManager;
	}
	
	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Looks the logger up through the log service on every call instead of holding a reference.
	 */
	private Logger getLogger()
	{
		return serviceManager.getLogService().getLogger();
	}
	
	/**
	 * Returns the DAO's list unchanged; which states count as active is decided by the DAO query.
	 */
	public List<String> getActiveActivities(Long processInstanceId) {
		return JdbcDao.getDao().getActiveActivities(processInstanceId);
	}

	/**
	 * Passes a null state filter, so rows in every state are returned, unlike
	 * getActiveActivityInstances, which passes "open".
	 */
	public List<Map<String, Object>> getActivityInstances(Long processInstanceId) {
		return JdbcDao.getDao().getActivityInstances(processInstanceId, null);
	}

	public List<Map<String, Object>> getActiveActivityInstances(Long processInstanceId) {
		return JdbcDao.getDao().getActivityInstances(processInstanceId, "open");
	}
	
	/**
	 * Looks up the row for one node by process instance, enclosing (outer) instance id and loop
	 * counter; changeActivityInstanceState reads "id" from the returned map and treats a null id
	 * as no row yet.
	 */
	public Map<String, Object> getActivityInstance(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter) {
		return JdbcDao.getDao().getActivityInstance(processInstanceId, outerInstanceId, node.getId(), loopCounter, null);
	}	

	/**
	 * Returns the row as a column map; this class reads the keys "id", "state", "activity_id",
	 * "outer_instance_id", "loopCounter" and "process_instance_id" from it.
	 */
	public Map<String, Object> getActivityInstance(Long activityInstanceId) {
		return JdbcDao.getDao().getActivityInstance(activityInstanceId);
	}	

	/**
	 * Returns the rows created with this id as their outer instance, such as the per-iteration
	 * instances that executeActivity starts for a multi-instance activity; miActivity counts them
	 * against the stored loop cardinality.
	 */
	public List<Map<String, Object>> getActivityInnerInstances(Long outerInstanceId) {
		return JdbcDao.getDao().getActivityInnerInstances(outerInstanceId);
	}
	
	/**
	 * Used by the parallel gateway join with "closed.completed" to test whether each incoming
	 * source node has finished in this process instance.
	 */
	public boolean checkActivityInstanceState(Long processInstanceId, FlowNode node, String state) {
		return JdbcDao.getDao().checkActivityInstanceState(processInstanceId, node.getId(), state);
	}
	
	/**
	 * Outer instance 0 and loop counter 0 are the values used for a node that is neither an
	 * iteration nor nested under another instance; messageStartActivity uses the same pair.
	 */
	public void startActivity(Long processInstanceId, FlowNode node) {
		startActivity(processInstanceId, 0l, 0, node);
	}
	
	/**
	 * The row (and its data rows) must exist before executeActivity, because input association,
	 * scripts and web service calls all read and write data by activityInstanceId. If
	 * executeActivity returns false the node stays "open.running" until something else completes
	 * it.
	 */
	public void startActivity(Long processInstanceId, Long outerInstanceId, int loopCounter, FlowNode node) {
		Long activityInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, node, loopCounter, "open.running");
		// Logs after the row exists so the log entry can carry the new instance id.
		getLogger().logStartActivity(processInstanceId, activityInstanceId, node);
		
		highLightActiveActivity(processInstanceId, node, true);

		// Completion is inline only for nodes that finish at once; waiting nodes and nodes that
		// already completed themselves inside executeActivity return false.
		if (executeActivity(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter))
		{
			completeActivity(processInstanceId, outerInstanceId, activityInstanceId, loopCounter, node);
		}
	}

	/**
	 * Puts every data element of the node's data map into the engine under its "data_name", so
	 * scripts can refer to data by name. A null "data_value" falls back to "data_xml_value"; when
	 * that is a byte array it is decoded into a structure built from the element's schema, so
	 * scripts work with navigable elements, not raw XML bytes. A value that stays null is still
	 * put, replacing any earlier binding of that name.
	 */
	public void setActivityDataVariables(ScriptEngine scriptEngine, Long activityInstanceId, FlowNode node) {
		List<Map<String, Object>> list = getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataMap(node));
		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> data = it.next();
			Object value = data.get("data_value");
			if (value == null)
			{
				value = data.get("data_xml_value");
				if (value instanceof byte[]) {
					ItemAwareElement ele = (ItemAwareElement)data.get("data_element");
					// The schema skeleton is generated first and the codec then fills it from the
					// parsed document; decoding needs this target structure to write into.
					XMLComplexElement complexData = XMLModelUtils.generateXmlFromSchema(ele.getStructure());
					XMLModelCodec codec = new XMLModelCodec();
					Document xml = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])value));
					codec.decode(xml.getDocumentElement(), complexData);
					value = complexData;
				}
			}
			scriptEngine.put((String)data.get("data_name"), value);
		}

	}

	/**
	 * Acts as an upsert: with no row it creates one (together with its data rows) in the given
	 * state; with a row it writes the state only when it differs. Either way the id is returned so
	 * callers can write data or start the node next. Example: asking for "open.running" on a row
	 * that is "closed.completed" reopens that same row and returns its existing id.
	 */
	public Long changeActivityInstanceState(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter, String state) {
		Map<String, Object> activityInstance = getActivityInstance(processInstanceId, outerInstanceId, node, loopCounter);
		Long activityInstanceId = (Long)activityInstance.get("id");
		if (activityInstanceId == null) {
			activityInstanceId = createActivityInstance(processInstanceId, outerInstanceId, node, loopCounter, state);
		} else {
			String currentState = (String)activityInstance.get("state");
			if (!state.equals(currentState)){
				JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, state);
			}
		}
				
		return activityInstanceId;
	}

	/**
	 * Only marks the instance "closed.aborted" and clears its highlight; no outgoing flow is
	 * followed and no output data is copied.
	 */
	public void abortActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.aborted");
		
		highLightActiveActivity(processInstanceId, node, false);
	}

	/**
	 * Returns true when the node finished synchronously and the caller should complete it, and
	 * false when completion is deferred (waiting nodes) or was already handled inside this method
	 * (loop exit, multi-instance fan-out, service fault).
	 */
	private boolean executeActivity(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		getLogger().logExecuteActivity(processInstanceId, activityInstanceId, node);

		boolean rtn = true;
		// Inputs are copied before any node-specific step so that loop conditions, scripts, web
		// service requests and outgoing messages see the current values.
		executeDataInputAssociation(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter);

		if (node instanceof Activity)
		{
			Activity activity = (Activity)node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
			{
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics)loopCharacteristics;
				DataInput dii = mi.getInputDataItem();
				ItemAwareElement loopDataInput = mi.getLoopDataInput();
				// Only the outer multi-instance run (loopCounter 0) fans out; the iterations it
				// starts carry loop counters from 1 up, skip this block and run the node body
				// below.
				if (loopCounter == 0 && loopDataInput != null)
				{
					Object value = null;
					// A Task reads the collection from its own instance data, because
					// createActivityInstance gives an outer Task instance rows for its loop data
					// input and output; a SubProcess reads it from process scope.
					if (node instanceof Task)
					{
						value = getActivityInstanceData(activityInstanceId, mi.getLoopDataInputRef(), loopDataInput.isComplexData());
					} else if (node instanceof SubProcess)
					{
						value = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, mi.getLoopDataInputRef(), loopDataInput.isComplexData());
					}
					// Any value that is not a byte array, including null, leaves no collection to
					// split, so the method returns false and the outer instance stays open.
					if (value instanceof byte[])
					{
						//If data value defined through DataInputAssociation, it must be ComplexData.
						XMLComplexElement complexData = XMLModelUtils.generateXmlFromSchema(loopDataInput.getStructure());
						XMLModelCodec codec = new XMLModelCodec();
						Document xml = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])value));
						codec.decode(xml.getDocumentElement(), complexData);
						List<XMLElement> collectionChildren = new ArrayList<XMLElement>();
						// The items are the children of the first collection element found under
						// the decoded root; with no collection the list stays empty, cardinality
						// becomes 0 and no iteration starts.
						for (XMLElement ele : complexData.getXMLElements())
						{
							if (ele instanceof XMLCollectionElement)
							{
								collectionChildren = ((XMLCollectionElement)ele).getXMLElements();
								break;
							}
						}
						// Without an input data item there is nothing to hand to each iteration,
						// so no iteration is started and false is returned.
						if (dii != null)
						{
							// The cardinality is stored before any iteration starts, because
							// miActivity compares the inner instance count with it each time an
							// iteration completes. Example: a collection of 3 items stores 3, and
							// iterations 1 and 2 completing inline find fewer than 3 inner
							// instances, so the outer instance is not completed early.
							JdbcDao.getDao().setActivityLoopCardinality(activityInstanceId, collectionChildren.size());
							for (int i = 0; i < collectionChildren.size(); i++)
							{
								// Iteration counters are 1-based so that loop counter 0 keeps
								// meaning the outer instance.
								int loop = i+1;
								String itemValue = null;
								// A complex item is re-encoded to an XML string; a simple item is
								// stored as its text value.
								if (dii.isComplexData())
								{
									codec = new XMLModelCodec();
									Document document = XMLModelUtils.createDocument();
									codec.encode(document, (XMLComplexElement)collectionChildren.get(i));
									itemValue = XMLModelUtils.getXml(document);
								} else 
								{
									itemValue = collectionChildren.get(i).toValue();
								}
								if (node instanceof Task)
								{
									// For a Task the item is stored as data of the outer instance
									// under this loop number, where executeDataInputAssociation in
									// the iteration reads it back by outer instance id and loop
									// counter; for a SubProcess it goes to process data scoped to
									// the outer instance and loop.
									JdbcDao.getDao().createActivityInstanceData(processInstanceId, activityInstanceId, dii, loop, itemValue, dii.isComplexData(), false);
								} else if (node instanceof SubProcess)
								{
									JdbcDao.getDao().createProcessInstanceData(processInstanceId, activityInstanceId, loop, dii, itemValue, dii.isComplexData(), false);
								}
								// Each iteration starts synchronously with the outer instance as
								// its outer id; if it completes inline, its completeActivity call
								// reaches miActivity before the next item is stored.
								startActivity(processInstanceId, activityInstanceId, loop, node);

							}
							// The outer instance is completed by miActivity once the last
							// iteration closes, not by the caller, so false is returned here.
							return false;
						} else
						{
							return false;
						}
					} else
					{
						return false; // no way to instantiate the multiple instance activity because no data input.
					}
				} 
			} else if (loopCharacteristics instanceof StandardLoopCharacteristics)
			{
				StandardLoopCharacteristics sl = (StandardLoopCharacteristics)loopCharacteristics;
				// Only test-before loops evaluate their condition here, before the body runs;
				// test-after loops evaluate in loopActivity after completion.
				if (sl.isTestBefore())
				{
					String condition = sl.getLoopCondition();
					// An empty maximum means no limit; a non-numeric maximum throws
					// NumberFormatException.
					int maximum = sl.getLoopMaximum().isEmpty()?Integer.MAX_VALUE:Integer.parseInt(sl.getLoopMaximum());
					boolean loop = false;
					ScriptEngine scriptEngine = serviceManager.getScriptEngine();
					// Process data is put first and activity data second, so an activity variable
					// hides a process variable with the same name.
					serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, node);
					setActivityDataVariables(scriptEngine, activityInstanceId, node);
					// The condition can refer to loopCounter and loopMaximum, for example
					// "loopCounter < 3".
					scriptEngine.put("loopCounter", loopCounter);
					scriptEngine.put("loopMaximum", maximum);
					try {
						Object obj = scriptEngine.eval(condition);
						
						// A non-Boolean result or a script error leaves loop false, which ends the
						// loop.
						loop = obj instanceof Boolean? ((Boolean)obj).booleanValue():false;
					} catch (ScriptException e) {
						e.printStackTrace();
					}
					
					// Example with maximum 2 and a condition that stays true: passes run at
					// counters 0 and 1, and at counter 2 the test 2 < 2 fails and the loop exits.
					if (loop && loopCounter < maximum)
					{
						//procceed execution under scripting
					} else
					{
						// The exit path closes this instance directly and then calls
						// completeActivity with a null instance id, so output association, loop
						// handling and highlighting inside completeActivity are skipped and only
						// the subprocess climb and outgoing flows remain.
						JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.completed");

						Long outerInnerInstanceId = (Long)getActivityInstance(outerInstanceId).get("outer_instance_id");
						// The highlight is cleared only when no other open sibling of the
						// enclosing instance holds an open instance of this node, so a node still
						// running in a parallel iteration stays highlighted.
						if (!hasOtherActiveInnerInstance(outerInnerInstanceId, node.getId(), outerInstanceId))
						{
							highLightActiveActivity(processInstanceId, node, false);
						}
						
						completeActivity(processInstanceId, outerInstanceId, null, loopCounter, node);
						
						return false;
					}
				}
			}
		}

		// The subprocess instance is completed later, when an inner node without outgoing flows
		// finishes and completeActivity climbs to this subprocess.
		if (node instanceof SubProcess) {
			serviceManager.getProcessService().startSubProcess(processInstanceId, activityInstanceId, (SubProcess)node);
			rtn = false;
		} else if (node instanceof CallActivity) {
			Definitions definitions = BPMNModelUtils.getDefinitions(node);
			// The called process is looked up by id in the same Definitions; if none is found
			// nothing starts and the call activity stays open.
			BPMNProcess calledProcess = definitions.getProcess(((CallActivity)node).getCalledElement());
			if (calledProcess != null)
			{
				Map<String, Object> callingProcessInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);
				// This activity instance id is put into the map passed to createProcessInstance as
				// "calling_instance_id"; completeActivity reads that key from the called instance
				// to hand its results back through completeCallingActivity.
				callingProcessInstance.put("calling_instance_id", activityInstanceId);
				Map<String, Object> variables = new HashMap<String, Object>();
				// Inputs are passed by data name; a simple value is preferred and an XML value is
				// passed on as stored, without the decoding that setActivityDataVariables does.
				List<Map<String, Object>> list = getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap((Activity)node));
				for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();)
				{
					Map<String, Object> data = it.next();
					String name = (String)data.get("data_name");
					Object value = data.get("data_value");
					if (value == null)
					{
						value = data.get("data_xml_value");
					}
					variables.put(name, value);
				}
				Long calledProcessInstanceId = serviceManager.getProcessService().createProcessInstance(calledProcess, callingProcessInstance, variables);
				
				serviceManager.getProcessService().startProcess(calledProcessInstanceId, calledProcess);
				
				// Tells the viewer that the set of instances changed, since a new process instance
				// now exists.
				serviceManager.getEngine().fireViewEvent("instanceChange", null);
			}
			rtn = false;
		} else if (node instanceof ParallelGateway)
		{
			// Join: true only when every incoming source node's instance is "closed.completed";
			// the first unfinished source stops the check. Each arriving branch starts the gateway
			// again and reuses the same row, so with sources A and B, A arriving first gives false
			// and B arriving later gives true and continues.
			for (Iterator<SequenceFlow> it = node.getIncomingSequenceFlows().iterator(); it.hasNext();)
			{
				SequenceFlow incomingFlow = it.next();
				rtn = rtn && checkActivityInstanceState(processInstanceId, incomingFlow.getSourceFlowNode(), "closed.completed");
				if (!rtn) break;
			}
		} else if (node instanceof UserTask)
		{
			// A user task waits; only a work item is created here, and the task is completed from
			// outside when that work item is done.
			rtn = false;
			serviceManager.getWorklistService().createWorkItem(processInstanceId, outerInstanceId, activityInstanceId, loopCounter, (UserTask)node);
		} else if (node instanceof ScriptTask)
		{
			ScriptTask task = (ScriptTask)node;
			String script = task.getScript();
			// An empty script runs nothing and the task completes at once.
			if (!script.isEmpty()) {
				executeScriptTask(processInstanceId, activityInstanceId, loopCounter, task, script);
			}
		} else if (node instanceof ServiceTask)
		{
			//execute web service call
			ServiceTask task = (ServiceTask)node;
			Operation operation = task.getOperation();
			// A service task without an operation makes no call and completes at once.
			if (operation != null)
			{
				SOAPMessage soapResponse = executeWebServiceTask(activityInstanceId, loopCounter,
						task, operation);
	
				if (soapResponse != null) 
				{
					//check if exist some fault
					SOAPBody soapBody = XMLModelUtils.getSOAPBody(soapResponse);
					if (soapBody != null)
					{
						// On a SOAP fault the task is aborted and, for each boundary event, only
						// its first error event definition is used: the boundary event instance is
						// opened, the fault detail XML is stored in its data output whose item ref
						// matches the error's structure ref, and the event is started. Returning
						// false keeps the task's normal outgoing flows from being followed.
						if (soapBody.hasFault())
						{
							abortActivity(processInstanceId, activityInstanceId, node);
							Set<BoundaryEvent> events = task.getBoundaryEvents();
							for (Iterator<BoundaryEvent> it = events.iterator(); it.hasNext(); ) 
							{
								BoundaryEvent boundaryEvent = it.next();
								for (Iterator<XMLElement> it0 = boundaryEvent.getAllEventDefinitionList().iterator(); it0.hasNext(); )
								{
									XMLElement eventDefinition = it0.next();
									if (eventDefinition instanceof ErrorEventDefinition)
									{
										String key = ((ErrorEventDefinition)eventDefinition).getError().getStructureRef();
										
										DataOutput dio = boundaryEvent.getDataOutputByItemRef(key);
										
										// The boundary event row is created before the fault
										// detail is written, because the data write needs its
										// instance id; startActivity then reuses that same row.
										Long errEventInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, loopCounter, "open.running");
										
										updateActivityInstanceData(errEventInstanceId, dio.getId(), 
												XMLModelUtils.getXml(XMLModelUtils.getSOAPFaultDetail(soapBody.getFault())),
												dio.isComplexData(), false);
										
										startActivity(processInstanceId, outerInstanceId, loopCounter, boundaryEvent);
										
										break;
									}
								}
		
							}
							
							return false;
						} else if (operation.getOutMessage() != null)
						{
							DataOutput dio = task.getDataOutputByItemRef(operation.getOutMessage().getItemRef());
							if (dio != null)
							{
								updateActivityInstanceData(activityInstanceId, 
										dio.getId(), 
										XMLModelUtils.getXml(soapBody.getFirstChild()),
										dio.isComplexData(), false);
							}
						} 
					}
				}
			}
		}  else if (node instanceof SendTask)
		{
			//execute web service call
			SendTask task = (SendTask)node;
			Operation operation = task.getOperation();
			if (operation != null)
			{
				SOAPMessage soapResponse = executeWebServiceTask(activityInstanceId, loopCounter,
						task, operation);
	
				if (soapResponse != null) 
				{
					//check if exist some fault
					SOAPBody soapBody = XMLModelUtils.getSOAPBody(soapResponse);
					if (soapBody != null)
					{
						if (soapBody.hasFault())
						{
							abortActivity(processInstanceId, activityInstanceId, node);
	
							Set<BoundaryEvent> events = task.getBoundaryEvents();
							for (Iterator<BoundaryEvent> it = events.iterator(); it.hasNext(); ) 
							{
								BoundaryEvent boundaryEvent = it.next();
								for (Iterator<XMLElement> it0 = boundaryEvent.getAllEventDefinitionList().iterator(); it0.hasNext(); )
								{
									XMLElement eventDefinition = it0.next();
									if (eventDefinition instanceof ErrorEventDefinition)
									{
										String key = ((ErrorEventDefinition)eventDefinition).getError().getStructureRef();
										DataOutput dio = boundaryEvent.getDataOutputByItemRef(key);
										
										Long errEventInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, loopCounter, "open.running");
		
										updateActivityInstanceData(errEventInstanceId, dio.getId(), 
												XMLModelUtils.getXml(XMLModelUtils.getSOAPFaultDetail(soapBody.getFault())),
												dio.isComplexData(), false);
										
										startActivity(processInstanceId, outerInstanceId, loopCounter, boundaryEvent);
										
										break;
									}
								}
		
							}
							
							return false;
						}
					}
				}
			}
			
			//send message
			Message message = task.getMessage();
			if (message != null)
			{
				DataInput dii = task.getDataInputByItemRef(message.getItemRef());
				
				Object value = getActivityInstanceData(activityInstanceId, dii.getId(), dii.isComplexData());
				
				Iterator<MessageFlow> messageFlows = task.getOutgoingMessageFlows().iterator();
				while (messageFlows.hasNext())
				{
					MessageFlow mf = messageFlows.next();
					XMLElement target = mf.getTargetElement();
					if (target instanceof FlowNode)
					{
						messageStartActivity(processInstanceId, (FlowNode)target, value);
					}
				}
			}
		} else if (node instanceof ReceiveTask)
		{
			// With no incoming message flow in the model, an endpoint is registered so the message
			// can arrive from outside; otherwise the task waits for messageStartActivity from a
			// sending node. Either way the task stays open.
			if (((ReceiveTask)node).getIncomingMessageFlows().isEmpty())
			{
				serviceManager.getEndPointService().registerEndPoint(processInstanceId, activityInstanceId, node);
			}

			rtn = false;
		} else if (node instanceof EventBasedGateway)
		{
			// An event-based gateway waits; messageStartActivity closes an exclusive one when a
			// catch event after it receives a message.
			rtn = false;
		} else if (node instanceof StartEvent) 
		{
			StartEvent startEvent = (StartEvent)node;
			EventDefinition ed = startEvent.getEventDefinition(); 
			// A message start event registers an endpoint and waits; any other start event
			// completes at once.
			if (ed instanceof MessageEventDefinition)
			{
				serviceManager.getEndPointService().registerEndPoint(processInstanceId, activityInstanceId, node);

				rtn = false;
			}
		}else if (node instanceof EndEvent) 
		{
			EndEvent endEvent = (EndEvent)node;
			EventDefinition ed = endEvent.getEventDefinition(); 
			// A message end event makes its operation's web service call (the response is not
			// used) and then sends its message as a SendTask does; any other end event completes
			// at once.
			if (ed instanceof MessageEventDefinition)
			{
				Operation operation = ((MessageEventDefinition)ed).getOperation();
				if (operation != null)
				{
					executeWebServiceTask(activityInstanceId, loopCounter, node, operation);
				}
				
				//send message
				Message message = node.getMessage();
				if (message != null)
				{
					DataInput dii = endEvent.getDataInputByItemRef(message.getItemRef());
					
					Object value = getActivityInstanceData(activityInstanceId, dii.getId(), dii.isComplexData());

					Iterator<MessageFlow> messageFlows = node.getOutgoingMessageFlows().iterator();
					while (messageFlows.hasNext())
					{
						MessageFlow mf = messageFlows.next();
						XMLElement target = mf.getTargetElement();
						if (target instanceof FlowNode)
						{
							messageStartActivity(processInstanceId, (FlowNode)target, value);
						}
					}
				}
			}
		}
		
		return rtn;
	}


	/**
	 * Delivers a message to a target node in the target's own process. The target process instance
	 * is the one of the target's parent process with the same "global_key" as the sender's
	 * instance, and one is created if none exists. The node is then opened as a top-level
	 * instance, the message data is stored in its matching output and the node is completed at
	 * once, which continues its flow.
	 */
	public void messageStartActivity(Long processInstanceId, FlowNode node, Object data)
	{
		Map<String, Object> procInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);

		BPMNProcess parentProcess = BPMNModelUtils.getParentProcess(node);
		Map<String, Object> targetProcInstance;
		Long targetProcInstanceId = null;
		targetProcInstance = serviceManager.getProcessService().getProcessInstance(parentProcess.getId(), (String)procInstance.get("global_key"));
		// The lookup returns an empty map when no instance of the target process shares the global
		// key.
		if (targetProcInstance.isEmpty())
		{
			// The sender's instance map is passed as the basis for the new instance, with no
			// variables.
			targetProcInstanceId = serviceManager.getProcessService().createProcessInstance(BPMNModelUtils.getParentProcess(node), procInstance, null);

			serviceManager.getEngine().fireViewEvent("instanceChange", null);
		} else
		{
			targetProcInstanceId = (Long)targetProcInstance.get("id");
		}

		if (node instanceof IntermediateCatchEvent)
		{
			java.util.List<SequenceFlow> incomingSequenceFlows = node.getIncomingSequenceFlows();
			for (Iterator<SequenceFlow> it = incomingSequenceFlows.iterator(); it.hasNext();)
			{
				SequenceFlow flow = it.next();
				FlowNode source = flow.getSourceFlowNode();
				if (source instanceof EventBasedGateway)
				{
					EventBasedGateway gateway = (EventBasedGateway)source;
					// Only an "Exclusive" event gateway before the catch event is closed and
					// unhighlighted; the loop stops at the first such gateway.
					if ("Exclusive".equals(gateway.getEventGatewayType()))
					{
						highLightActiveActivity(targetProcInstanceId, source, false);
						
						changeActivityInstanceState(targetProcInstanceId, 0l, source, 0, "closed.completed");
						
						break;
					}
				}
			}
		}
		
		// Message-started nodes always use outer instance 0 and loop counter 0.
		Long activityInstanceId = changeActivityInstanceState(targetProcInstanceId, 0l, node, 0, "open.running");
		serviceManager.getProcessService().highLightProcess(targetProcInstanceId, true);

		highLightActiveActivity(targetProcInstanceId, node, true);

		Message message = node.getMessage();
		if (message != null)
		{
			DataOutput dio = null;
			if (node instanceof ReceiveTask)
			{
				dio = ((ReceiveTask)node).getDataOutputByItemRef(message.getItemRef());
			} else if (node instanceof CatchEvent)
			{
				dio = ((CatchEvent)node).getDataOutputByItemRef(message.getItemRef());
			}
			// The data is stored in the output whose item ref matches the message's item ref,
			// before completion copies outputs to process scope.
			updateActivityInstanceData(activityInstanceId, dio.getId(), data, dio.isComplexData(), true);
		}

		// Completing at once runs the output associations and follows the node's outgoing flows in
		// the target instance.
		completeActivity(targetProcInstanceId, 0l, activityInstanceId, 0, node);
	}
	
	/**
	 * Runs the script with process data and then activity data put into the engine, so activity
	 * names win over process names. A script error is printed and the write-back still runs.
	 * Afterwards each of the task's data elements whose engine variable is non-null is written
	 * back; structures are re-encoded to XML bytes and stored as complex.
	 */
	private void executeScriptTask(Long processInstanceId,
			Long activityInstanceId, int loopCounter, ScriptTask task,
			String script) {
		ScriptEngine scriptEngine = serviceManager.getScriptEngine();
		serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, task);
		setActivityDataVariables(scriptEngine, activityInstanceId, task);
		try {
			scriptEngine.eval(script);
		} catch (ScriptException e){
			e.printStackTrace();
		}
		List<Map<String, Object>> list = getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataMap(task));
		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> data = it.next();
			// Values are read back by data name, so a script changes data by reassigning the
			// variable or by changing the structure it was given.
			Object value = scriptEngine.get((String)data.get("data_name"));
			if (value != null)
			{
				boolean isComplex = false;
				if (value instanceof XMLComplexElement)
				{
					isComplex = true;
					Document document = XMLModelUtils.createDocument();
					XMLModelCodec codec = new XMLModelCodec();
					codec.encode(document, (XMLComplexElement)value);
					value = XMLModelUtils.getXml(document).getBytes();
				}
				updateActivityInstanceData(activityInstanceId, (String)data.get("data_id"), value, isComplex, true);
			}
		}
	}

	/**
	 * Builds the request from the data input matching the operation's in message item ref and
	 * calls the interface's endpoint address. Returns null when the node has no matching data
	 * input or when the service sends no response (one-way operation).
	 */
	private SOAPMessage executeWebServiceTask(Long activityInstanceId,
			int loopCounter, FlowNode node, Operation operation) {
		SOAPMessage soapResponse = null;
		String endPointURL = operation.getInterface().getEndPointAddress();
		String inMessageItemRef = operation.getInMessage().getItemRef();
		DataInput dii = null;
		if (node instanceof Task)
		{
			dii = ((Task)node).getDataInputByItemRef(inMessageItemRef);
		} else if (node instanceof ThrowEvent)
		{
			dii = ((ThrowEvent)node).getDataInputByItemRef(inMessageItemRef);
		}
		if (dii != null)
		{
			Object value = getActivityInstanceData(activityInstanceId, dii.getId(), dii.isComplexData());
		
			// With no stored value, a default document generated from the input's schema is sent
			// instead.
			if (value == null)
			{
				XMLComplexElement complexData = XMLModelUtils.generateXmlFromSchema(dii.getStructure());
				XMLModelCodec codec = new XMLModelCodec();
				Document document = XMLModelUtils.createDocument();
				codec.encode(document, complexData);
				value = XMLModelUtils.getXml(document).getBytes();
			}
			// The stored value is cast to byte[], so the input's value must be held as bytes.
			SOAPMessage requestMessage = Utils.createSOAPMessage(XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])value)));
			
			//Print out SOAP request
		    System.out.println("\nRequest SOAP Message : ");
	        printSOAPMessage(requestMessage);
		    
	        soapResponse = Utils.invokeWebService(endPointURL, requestMessage);
	        
	        //Print out SOAP Response
	        System.out.println("\nResponse SOAP Message : ");
	        // A null response is reported as a one-way operation; callers then skip fault and
	        // output handling.
	        if (soapResponse == null)
	        {
		        System.out.println("One-way Operation. No Response.");
	        } else
	        {
	        	printSOAPMessage(soapResponse);
	        }
		} 
		
		return soapResponse;
	}
	
	/**
	 * Prints the whole SOAP envelope as XML to standard output.
	 */
	private void printSOAPMessage(SOAPMessage message)
	{
		Element ele = message.getSOAPPart().getDocumentElement();
		System.out.println(XMLModelUtils.getXml(ele));
	}

	/**
	 * For each association whose target is one of the node's data inputs, resolves the source
	 * reference, fetches the value from the scope it lives in, applies assignments and
	 * transformation, and stores it in this instance's data input. The scopes are: the
	 * multi-instance item (per iteration), the multi-instance loop input (outer run only), a
	 * variable of an enclosing multi-instance subprocess (scoped to that iteration), and process
	 * scope otherwise.
	 */
	private void executeDataInputAssociation(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		List<XMLElement> list = new ArrayList<XMLElement>();
		ItemAwareElement loopDataInput = null;
		DataInput iteratorDataInput = null;
		if (node instanceof Activity)
		{
			Activity activity = (Activity)node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
			{
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics)loopCharacteristics;
				loopDataInput = mi.getLoopDataInput();
				iteratorDataInput = mi.getInputDataItem();
			}
			list.addAll(activity.getDataInputAssociationList());
		} else if (node instanceof ThrowEvent)
		{
			ThrowEvent throwEvent = (ThrowEvent)node;
			
			list.addAll(throwEvent.getDataInputAssociationList());
		}

		for (Iterator<XMLElement> it = list.iterator(); it.hasNext();)
		{
			DataInputAssociation dia = (DataInputAssociation)it.next();
			DataInput dii = null;
			if (node instanceof Activity)
			{
				Activity activity = (Activity)node;
				dii = activity.getDataInput(dia.getTargetRef());
			} else if (node instanceof ThrowEvent)
			{
				ThrowEvent throwEvent = (ThrowEvent)node;
				
				dii = throwEvent.getDataInput(dia.getTargetRef());
			}
			// Associations whose target is not a data input of this node are skipped.
			if (dii == null) continue;
			String key = dia.getSourceRef();
			// References to data objects or data stores are replaced by the id of the referenced
			// element, so data lookups use that id.
			FlowElement fe = BPMNModelUtils.getFlowElement(BPMNModelUtils.getParentProcess(node), key);
			if (fe instanceof DataObjectReference){
				key = ((DataObjectReference)fe).getDataObjectRef();
			} else if (fe instanceof DataStoreReference)
			{
				key = ((DataStoreReference)fe).getDataStoreRef();
			}
			Object value = null;
			// The item exists only in iterations; in the outer run value stays null.
			if (iteratorDataInput != null && iteratorDataInput.getId().equals(key)) 
			{
				if (loopCounter > 0)
				{
					// Reads the item that executeActivity stored under the outer instance for this
					// loop counter; for loop counter 2 that is the second collection item.
					value = getActivityInstanceData(outerInstanceId, loopCounter, key, iteratorDataInput.isComplexData());
				}
			} else if (dii == loopDataInput) {
				// The loop input is read only in the outer run; in iterations value stays null.
				if (loopCounter == 0)
				{
					value = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, key, dii.isComplexData());
				}
			} else 
			{
				// Walks up the outer-instance chain until it reaches the instance of the
				// subprocess that owns the key; that instance's outer id and loop counter scope
				// the process data read, matching how executeActivity stores subprocess items. The
				// walk relies on that subprocess instance being an ancestor in the chain.
				SubProcess subProcess = BPMNModelUtils.getParentMISubProcess(node, key, true);
				if (subProcess != null)
				{
					//trace back to find SubProcess Instance that loops or exists
					Map<String, Object> outerInstance = getActivityInstance(outerInstanceId);
					while (!subProcess.getId().equals(outerInstance.get("activity_id")))
					{
						outerInstance = getActivityInstance((Long)outerInstance.get("outer_instance_id"));
					}
					Long instanceId = (Long)outerInstance.get("outer_instance_id");
					int loopCnt = (Integer)outerInstance.get("loopCounter");
					
					value = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, instanceId, loopCnt, key, dii.isComplexData());					
				} else
				{
					// With no source data element value stays null.
					ItemAwareElement sourceDE = dia.getSourceDataElement();
					if (sourceDE != null)
					{
						value = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, key, sourceDE.isComplexData());
					}
				}
			}
			
			List<XMLElement> assignments = dia.getAssignmentList();
			String script = dia.getTransformationExpression().toValue();
			// The value is transformed only when there is at least one assignment or a non-blank
			// transformation script.
			if (assignments.size() > 0 || !script.trim().isEmpty())
			{
				value = processDataAssignments(processInstanceId, activityInstanceId, node, assignments, script, dii, value, false);
			}
			// The input is written every time, even with a null value.
			updateActivityInstanceData(activityInstanceId, dii.getId(), value, dii.isComplexData(), true);
		}
	}
	
	/**
	 * Mirrors executeDataInputAssociation for outputs. An outer multi-instance SubProcess run with
	 * an output item gathers all iteration outputs into the loop data output at process scope and
	 * returns without running the regular associations. For other nodes each association whose
	 * source is one of the node's outputs is copied to process scope, with the per-iteration and
	 * loop-output cases handled like the input side.
	 */
	private void executeDataOutputAssociation(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		List<XMLElement> list = new ArrayList<XMLElement>();
		ItemAwareElement loopDataOutput = null;
		DataOutput iteratorDataOutput = null;
		if (node instanceof Activity)
		{
			Activity activity = (Activity)node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
			{
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics)loopCharacteristics;
				loopDataOutput = mi.getLoopDataOutput();
				iteratorDataOutput = mi.getOutputDataItem();
				if (node instanceof SubProcess)
				{
					if (loopCounter == 0)
					{
						if (iteratorDataOutput != null)
						{
							// Collects the output item of every subprocess iteration in the order
							// the process service returns them.
							List<Object> innerInstancesData = serviceManager.getProcessService().getSubProcessInstancesData(processInstanceId, activityInstanceId, iteratorDataOutput.getId(), iteratorDataOutput.isComplexData());
							XMLComplexElement complexData = XMLModelUtils.generateXmlFromSchema(loopDataOutput.getStructure());
							// The first child of the root generated from the loop output's schema
							// is taken as the collection.
							XMLCollectionElement collectionData = (XMLCollectionElement)complexData.getXMLElements().get(0);
							for (Iterator<Object> it0 = innerInstancesData.iterator(); it0.hasNext(); )
							{
								Object value = it0.next();
								// Each iteration value becomes a new collection child: decoded
								// into it when the child is a structure, the value is bytes and
								// the item is complex, otherwise set from its text. Example: 3
								// iterations give a collection with 3 children.
								XMLElement child = collectionData.generateNewElement();
								collectionData.add(child);
								if (child instanceof XMLComplexElement && value instanceof byte[] && iteratorDataOutput.isComplexData()) {
									XMLModelCodec codec = new XMLModelCodec();
									Document xml = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])value));
									codec.decode(xml.getDocumentElement(), (XMLComplexElement)child);
								} else {
									child.setValue(value.toString());
								}
							}
							//set to the new root scope
							Document document = XMLModelUtils.createDocument();
							(new XMLModelCodec()).encode(document, complexData);
							byte[] loopDataOutputValue = XMLModelUtils.getXml(document).getBytes();
							if (loopDataOutputValue != null)
							{
								serviceManager.getProcessService().updateProcessInstanceData(processInstanceId, loopDataOutput.getId(), 
										loopDataOutputValue, loopDataOutput.isComplexData(), true);
							}
							
							// Returning here skips the regular output associations for the outer
							// subprocess instance.
							return;
						}
					}
				}
			}
			list.addAll(activity.getDataOutputAssociationList());
		} else if (node instanceof CatchEvent)
		{
			CatchEvent catchEvent = (CatchEvent)node;
			
			list.addAll(catchEvent.getDataOutputAssociationList());
		}

		for (Iterator<XMLElement> it = list.iterator(); it.hasNext();)
		{
			DataOutputAssociation doa = (DataOutputAssociation)it.next();
			DataOutput dio = null;
			if (node instanceof Activity)
			{
				Activity activity = (Activity)node;
				dio = activity.getDataOutput(doa.getSourceRef());
			} else if (node instanceof CatchEvent)
			{
				CatchEvent catchEvent = (CatchEvent)node;
				
				dio = catchEvent.getDataOutput(doa.getSourceRef());
			}
			
			if (dio == null) continue;
			String key = doa.getTargetRef();
			FlowElement fe = BPMNModelUtils.getFlowElement(BPMNModelUtils.getParentProcess(node), key);
			if (fe instanceof DataObjectReference){
				key = ((DataObjectReference)fe).getDataObjectRef();
			} else if (fe instanceof DataStoreReference)
			{
				key = ((DataStoreReference)fe).getDataStoreRef();
			}
			Object value = null;
			// In an iteration, the output value is copied to data of the outer instance as the
			// output item under this loop counter, where the outer run later gathers it.
			if (iteratorDataOutput != null && iteratorDataOutput.getId().equals(key)) 
			{
				if (loopCounter > 0)
				{
					Object obj = getActivityInstanceData(activityInstanceId, dio.getId(), dio.isComplexData());
					JdbcDao.getDao().createActivityInstanceData(processInstanceId,
							(Long)getActivityInstance(activityInstanceId).get("outer_instance_id"), 
									iteratorDataOutput, loopCounter, obj, iteratorDataOutput.isComplexData(), true);
				}
			} else if (dio == loopDataOutput) {
				if (loopCounter == 0)
				{
					if (iteratorDataOutput != null)
					{
						List<Object> innerInstancesData = getActivityInnerInstancesData(activityInstanceId, iteratorDataOutput.getId(), iteratorDataOutput.isComplexData());
						XMLComplexElement complexData = XMLModelUtils.generateXmlFromSchema(dio.getStructure());
						XMLCollectionElement collectionData = (XMLCollectionElement)complexData.getXMLElements().get(0);
						for (Iterator<Object> it0 = innerInstancesData.iterator(); it0.hasNext(); )
						{
							Object loopValue = it0.next();
							XMLElement child = collectionData.generateNewElement();
							collectionData.add(child);
							if (child instanceof XMLComplexElement && loopValue instanceof byte[] && iteratorDataOutput.isComplexData()) {
								XMLModelCodec codec = new XMLModelCodec();
								Document xml = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])loopValue));
								codec.decode(xml.getDocumentElement(), (XMLComplexElement)child);
							} else {
								child.setValue(loopValue.toString());
							}
						}
						Document document = XMLModelUtils.createDocument();
						XMLModelCodec codec = new XMLModelCodec();
						codec.encode(document, complexData, "");
						value = XMLModelUtils.getXml(document).getBytes();
					}
				}
			} else 
			{
				// Plain case: the output value is read from this instance. If the target belongs
				// to an enclosing multi-instance subprocess, the value is stored instead as that
				// subprocess's output item for the iteration found by walking up the outer
				// instances, and value is then cleared.
				value = getActivityInstanceData(activityInstanceId, dio.getId(), dio.isComplexData());
				
				SubProcess subProcess = BPMNModelUtils.getParentMISubProcess(node, key, false);
				if (subProcess != null)
				{
					//trace back to find SubProcess Instance that loops or exists
					Map<String, Object> outerInstance = getActivityInstance(outerInstanceId);
					while (!subProcess.getId().equals(outerInstance.get("activity_id")))
					{
						outerInstance = getActivityInstance((Long)outerInstance.get("outer_instance_id"));
					}
					Long instanceId = (Long)outerInstance.get("outer_instance_id");
					int loopCnt = (Integer)outerInstance.get("loopCounter");
					MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics)subProcess.getLoopCharacteristics();

					JdbcDao.getDao().createProcessInstanceData(processInstanceId, instanceId, loopCnt, 
							mi.getOutputDataItem(), value, mi.getOutputDataItem().isComplexData(), false);					
					
					value = null;
				}
			}
			
			// The process-scope write happens only when the association's target data element
			// resolves.
			ItemAwareElement tde = doa.getTargetDataElement();
			if (tde != null)
			{
				List<XMLElement> assignments = doa.getAssignmentList();
				String script = doa.getTransformationExpression().toValue();
				if (assignments.size() > 0 || !script.trim().isEmpty())
				{
					value = processDataAssignments(processInstanceId, activityInstanceId, node, assignments, script, tde, value, true);
				}
				serviceManager.getProcessService().updateProcessInstanceData(processInstanceId, key, value, tde.isComplexData(), true);
			}
		}
	}

	
	/**
	 * Only a target with a schema structure is transformed; for a target without one the given
	 * value is returned unchanged. For a structured target the starting point is the target's
	 * currently stored value (process scope for outputs, activity scope for inputs), not the value
	 * argument. That value is decoded into a fresh structure, bound under the target's name,
	 * changed by each assignment and then the transformation script, read back and returned as
	 * encoded XML bytes.
	 */
	private Object processDataAssignments(Long processInstanceId,
			Long activityInstanceId, FlowNode node, List<XMLElement> assignments,
			String script, ItemAwareElement tde, Object value, boolean isProcessScope) {
		String fromElementStr;
		String toElementStr;
		//consider complex type data as process variable
		XMLModelCodec codec = new XMLModelCodec();
		XMLComplexElement complexData = tde.getStructure();
		if (complexData != null)
		{
			Object oldValue = value;
			if (isProcessScope)
			{
				oldValue = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, tde.getId(), true);
			} else
			{
				oldValue = getActivityInstanceData(activityInstanceId, tde.getId(), true);
			}
			complexData = XMLModelUtils.generateXmlFromSchema(complexData, true, null);
			if (oldValue instanceof byte[])
			{
				Document xml = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])oldValue));
				codec.decode(xml.getDocumentElement(), complexData);
			}

			ScriptEngine scriptEngine = serviceManager.getScriptEngine();
			serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, node);
			// Activity data is added only on the output side, so output assignments can refer to
			// the activity's outputs while input assignments see process data only.
			if (isProcessScope)
			{
				setActivityDataVariables(scriptEngine, activityInstanceId, node);
			}
			scriptEngine.put(tde.getName(), complexData);
			for (Iterator<XMLElement> it0 = assignments.iterator(); it0.hasNext(); )
			{
				Assignment assignment = (Assignment)it0.next();
				fromElementStr = assignment.getFromExpression().toValue();
				toElementStr = assignment.getToExpression().toValue();
				Object obj;
				try {
					obj = scriptEngine.eval(fromElementStr);
					// Any existing "from" binding is saved so it can be restored after this
					// assignment.
					Object fromValue = scriptEngine.get("from");

					String toHelper = "";
					// For an element result whose to expression ends in a get call, the element is
					// renamed to the quoted name and added to the collection before it. Example:
					// "order.items.get('item')" gives name "item" (from six characters after
					// ".get(" up to two before the end) and the helper "order.items.add(from);".
					// Without a get call, the to expression, with any trailing semicolon removed,
					// becomes the element name and the helper assigns "from" to it.
					if (obj instanceof XMLElement)
					{
						int j = toElementStr.lastIndexOf(".get(");
						if (j > 0)
						{
							String name = toElementStr.substring(j+6, toElementStr.length()-2);
							((XMLElement)obj).setElementName(name);
							toHelper = toElementStr.substring(0, j) + ".add(" + "from" + ");";
						} else {
							if (toElementStr.endsWith(";"))
							{
								toElementStr = toElementStr.substring(0, toElementStr.length()-1);
							}
							((XMLElement)obj).setElementName(toElementStr);
							toHelper = toElementStr + "=from;";
						}
					} else 
					{
						// A non-element result is set into the target element through setValue.
						toHelper = toElementStr + ".setValue(from);";
					}
					scriptEngine.put("from", obj);
					scriptEngine.eval(toHelper);
					
					// The saved "from" is restored only if one existed; otherwise this
					// assignment's value stays bound as "from".
					if (fromValue != null)
					{
						scriptEngine.put("from", fromValue);
					}
				} catch (ScriptException e) {
					// A failing assignment is printed and skipped; the remaining assignments and
					// the script still run.
					e.printStackTrace();
				}
			}
			if (!script.trim().isEmpty())
			{
				try {
					scriptEngine.eval(script);
				} catch (ScriptException e){
					e.printStackTrace();
				}
			}
			
			// The structure is read back by name, so a script that replaced the variable with a
			// new structure is respected; the result must be an XMLComplexElement.
			complexData = (XMLComplexElement)scriptEngine.get(tde.getName());

			Document document = XMLModelUtils.createDocument();

			codec.encode(document, complexData);
			value = XMLModelUtils.getXml(document).getBytes();
		}
		return value;
	}
	
	/**
	 * A null activityInstanceId skips logging, output association, state change and loop handling;
	 * this is the test-before loop exit path. Otherwise outputs are copied, the instance is closed
	 * and loops are handled. Then the method climbs out of finished subprocesses and either ends
	 * the process or follows outgoing flows.
	 */
	public void completeActivity(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, int loopCounter, FlowNode node) {
		if (activityInstanceId != null) {
			getLogger().logCompleteActivity(processInstanceId, activityInstanceId, node);
			
			// Outputs are copied while the instance is still open, before it is marked completed.
			executeDataOutputAssociation(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter);
			
			// The instance is closed before any successor starts, so parallel gateway joins and
			// miActivity see it as done.
			JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.completed");
			LoopCharacteristics loopCharacteristics = null;
			if (node instanceof Activity)
			{
				loopCharacteristics = ((Activity)node).getLoopCharacteristics();
			}
			// A multi-instance iteration never follows outgoing flows itself; miActivity decides
			// whether the outer instance is complete.
			if (loopCounter > 0 && loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
			{
				miActivity(processInstanceId, outerInstanceId, loopCounter, node);
				
				return;
			} else if (loopCounter == 0 || loopCharacteristics instanceof StandardLoopCharacteristics)
			{
				Long outerInnerInstanceId = (Long)getActivityInstance(outerInstanceId).get("outer_instance_id");
				if (!hasOtherActiveInnerInstance(outerInnerInstanceId, node.getId(), outerInstanceId))
				{
					highLightActiveActivity(processInstanceId, node, false);
				}
			}
			if (node instanceof Activity) {
				// If loopActivity restarts the activity, flow continuation waits for the final
				// pass.
				if (loopActivity(processInstanceId, activityInstanceId, loopCounter, (Activity)node))
				{
					return;
				}
			}						
		}
		
		// While the node has no outgoing flows and lies directly in a subprocess, the enclosing
		// subprocess instance (the current outer instance) is closed and the climb continues at
		// its level with its outer id. Example: an end event in subprocess S makes node S; if S
		// has outgoing flows the climb stops and S's flows are followed.
		while (node.getOutgoingSequenceFlows().isEmpty() && node.getParent().getParent() instanceof SubProcess) {
			node = (SubProcess)node.getParent().getParent();
			getLogger().logCompleteSubProcess(outerInstanceId, (SubProcess)node);

			Map<String, Object> map = getActivityInstance(outerInstanceId);
			outerInstanceId = (Long)map.get("outer_instance_id");
			JdbcDao.getDao().changeActivityInstanceState((Long)map.get("id"), "closed.completed");
			int subProcessLoopCounter = (Integer)map.get("loopCounter");
			// A finished multi-instance subprocess iteration hands over to miActivity with the
			// iteration's outer id, which completes the outer subprocess instance when all
			// iterations are closed.
			if (subProcessLoopCounter > 0 && ((Activity)node).getLoopCharacteristics() instanceof MultiInstanceLoopCharacteristics)
			{
				miActivity(processInstanceId, (Long)map.get("outer_instance_id"), subProcessLoopCounter, node);

				return;
			} else if (subProcessLoopCounter == 0 || ((Activity)node).getLoopCharacteristics() instanceof StandardLoopCharacteristics)
			{
				Map<String, Object> map0 = getActivityInstance((Long)map.get("outer_instance_id"));
				Long outerInnerInstanceId = (Long)map0.get("outer_instance_id");
				if (!hasOtherActiveInnerInstance(outerInnerInstanceId, node.getId(), (Long)map.get("outer_instance_id")))
				{
					highLightActiveActivity(processInstanceId, node, false);
				}
			}
			
			// A standard-loop subprocess may restart here, which ends this completion.
			if (loopActivity(processInstanceId, (Long)map.get("id"), (Integer)map.get("loopCounter"), (Activity)node))
			{
				return;
			}
		}
		
		// After the climb, a node with no outgoing flows ends the process only when no activity
		// instance in it is still open.
		if (node.getOutgoingSequenceFlows().isEmpty())
		{
			//node is ending event since it is the end of the processFlow
			if (getActiveActivityInstances(processInstanceId).isEmpty())
			{
				serviceManager.getProcessService().completeProcess(processInstanceId, BPMNModelUtils.getParentProcess(node));
				Map<String, Object> procInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);
				String calledProcId = (String)procInstance.get("process_id");
				Long callingInstId = (Long)procInstance.get("calling_instance_id");
				
				//call back to calling activity instance
				if (callingInstId > 0)
				{
					completeCallingActivity(callingInstId, processInstanceId, calledProcId, BPMNModelUtils.getDefinitions(node));
				}
			}
		} else {
			// Successors start with the outer id reached after the climb and loop counter 0.
			startNextActivity(processInstanceId, outerInstanceId, node);
		}
	}

	@SuppressWarnings("unchecked")
	private void completeCallingActivity(Long callingInstanceId, Long calledProcInstanceId, String calledProcId, Definitions definitions) {
		Map<String, Object> map = getServiceManager().getActivityService().getActivityInstance(callingInstanceId);
		Long callingProcInstId = (Long)map.get("process_instance_id");
		// The calling node is found from the calling instance's process definition id and activity
		// id in the same Definitions.
		FlowNode callingActivity = (FlowNode)BPMNModelUtils.getFlowElement(definitions.getProcess(
				(String)getServiceManager().getProcessService().getProcessInstance(callingProcInstId).get("process_id")), 
				(String)map.get("activity_id"));
		for (Iterator<Map.Entry<String, ItemAwareElement>> it = BPMNModelUtils.getDataOutputMap((Activity)callingActivity).entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, ItemAwareElement> entry = it.next();
			ItemAwareElement callingActivityDataOutput = entry.getValue();
			
			ItemAwareElement calledProcessDataOutput = definitions.getProcess(calledProcId).getDataOutputByName(callingActivityDataOutput.getName());
			
			Object value = getServiceManager().getProcessService().getProcessInstanceData(calledProcInstanceId, calledProcessDataOutput.getId(), calledProcessDataOutput.isComplexData());
			
			updateActivityInstanceData(callingInstanceId, callingActivityDataOutput.getId(), value, callingActivityDataOutput.isComplexData(), true);
		}
		completeActivity(callingProcInstId, (Long)map.get("outer_instance_id"), callingInstanceId, (Integer)map.get("loopCounter"), callingActivity);
	}

	/**
	 * Handles standard loops only and returns true when the activity was restarted. A test-after
	 * loop evaluates its condition here; a test-before loop always restarts, and executeActivity
	 * checks its condition before the next pass. The stored loop counter of the current row is
	 * incremented first, so startActivity finds and reopens that same row under the new counter.
	 */
	private boolean loopActivity(Long processInstanceId, Long activityInstanceId, int loopCounter, Activity activity) {
		LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
		if (loopCharacteristics instanceof StandardLoopCharacteristics)
		{
			StandardLoopCharacteristics sl = (StandardLoopCharacteristics)loopCharacteristics;
			String condition = sl.getLoopCondition();
			int maximum = sl.getLoopMaximum().isEmpty()?Integer.MAX_VALUE:Integer.parseInt(sl.getLoopMaximum());
			boolean loop = false;
			// Test-before loops skip evaluation here because executeActivity evaluates them at the
			// start of each pass.
			if (!sl.isTestBefore())
			{
				ScriptEngine scriptEngine = serviceManager.getScriptEngine();
				serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, activity);
				setActivityDataVariables(scriptEngine, activityInstanceId, activity);
				scriptEngine.put("loopCounter", loopCounter);
				scriptEngine.put("loopMaximum", maximum);
				try {
					Object obj = scriptEngine.eval(condition);
					
					loop = obj instanceof Boolean? ((Boolean)obj).booleanValue():false;
				} catch (ScriptException e) {
					e.printStackTrace();
				}
			}
			JdbcDao.getDao().updateActivityLoopCounter(activityInstanceId, ++loopCounter);
			// Example for test-after with maximum 3 and a condition that stays true: passes at
			// counters 0, 1 and 2 each restart until the counter becomes 3, when 3 < 3 fails and
			// the loop stops after three passes.
			if (sl.isTestBefore() || (loop && loopCounter < maximum))
			{
				startActivity(processInstanceId, (Long)getActivityInstance(activityInstanceId).get("outer_instance_id"), loopCounter, activity);

				return true;
			}
		}
		
		return false;
	}

	/**
	 * Completes the outer multi-instance instance only when at least as many inner instances exist
	 * as the stored cardinality and none of them is open. Example: with cardinality 3, the first
	 * two completions return early and the third completes the outer instance with loop counter 0,
	 * so its outputs gather the iteration items.
	 */
	private void miActivity(Long processInstanceId, Long outerInstanceId, int loopCounter, FlowNode node) {
		int loopCardinality = JdbcDao.getDao().getActivityLoopCardinality(outerInstanceId);
		List<Map<String, Object>> innerInstances = getActivityInnerInstances(outerInstanceId);
		
		if (innerInstances.size() < loopCardinality)
		{
			return;
		}

		for (Iterator<Map<String, Object>> it = innerInstances.iterator(); it.hasNext();)
		{
			Map<String, Object> map = it.next();
			String state = (String)map.get("state");
			if (state.startsWith("open"))
			{
				return;
			}
		}
		// The outer instance is completed with its own outer id, so its flow continues at the
		// level it was started on.
		completeActivity(processInstanceId, (Long)getActivityInstance(outerInstanceId).get("outer_instance_id"), outerInstanceId, 0, node);
	}

	/**
	 * Returns true when a sibling of currentInstanceId under instanceId is open and holds an open
	 * instance of elementId; such a sibling means the node is still running elsewhere and must
	 * stay highlighted.
	 */
	private boolean hasOtherActiveInnerInstance(Long instanceId, String elementId, Long currentInstanceId) {
		// A null parent means there are no siblings to check.
		if (instanceId == null) return false;
		List<Map<String, Object>> innerInstances = getActivityInnerInstances(instanceId);
		for (Iterator<Map<String, Object>> it = innerInstances.iterator(); it.hasNext();)
		{
			Map<String, Object> map = it.next();
			// The caller's own enclosing instance is skipped, since its state is what is being
			// decided.
			if (currentInstanceId.equals(map.get("id"))) continue;
			String state = (String)map.get("state");
			if (state.startsWith("open"))
			{
				innerInstances = getActivityInnerInstances((Long)map.get("id"));
				for (Iterator<Map<String, Object>> it0 = innerInstances.iterator(); it0.hasNext();)
				{
					Map<String, Object> map0 = it0.next();
					if (elementId.equals(map0.get("activity_id")))
					{
						String state0 = (String)map0.get("state");
						if (state0.startsWith("open")) return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Follows the outgoing flows of a completed node. The default flow is skipped in the loop and
	 * taken only if no other flow matched. Parallel gateways take every flow without conditions;
	 * other nodes take blank-condition flows at once and evaluate the rest. An exclusive gateway
	 * stops at its first match, while inclusive gateways and activities take every match. Example:
	 * an exclusive gateway with flow a "x > 5" and default b, at x = 3, takes b.
	 */
	private void startNextActivity(Long processInstanceId, Long outerInstanceId, FlowNode node) {
		SequenceFlow defaultSequenceFlow = null;
		if (node instanceof ExclusiveGateway)
		{
			defaultSequenceFlow = ((ExclusiveGateway)node).getDefaultSequenceFlow();
		} else if (node instanceof InclusiveGateway)
		{
			defaultSequenceFlow = ((InclusiveGateway)node).getDefaultSequenceFlow();
		} else if (node instanceof Activity)
		{
			defaultSequenceFlow =  ((Activity)node).getDefaultSequenceFlow();
		}
		boolean hasMatch = false;
		for (Iterator<SequenceFlow> it = node.getOutgoingSequenceFlows().iterator(); it.hasNext();)
		{
			SequenceFlow flow = it.next();
			if (defaultSequenceFlow == flow) continue;
			
			boolean match = true;
			if (node instanceof ParallelGateway)
			{
				match = true;
			} else 
			{
				if (!flow.getConditionExpression().toValue().trim().isEmpty())
				{
					match = evaluateCondition(processInstanceId, flow);
				}
			}
			if (match) {
				hasMatch = true;
				// Each target starts synchronously with loop counter 0 and the same outer
				// instance, before the next flow is examined.
				startActivity(processInstanceId, outerInstanceId, 0, flow.getTargetFlowNode());
				if (node instanceof ExclusiveGateway) break;
			}
		}
		if (defaultSequenceFlow != null && !hasMatch)
		{
			startActivity(processInstanceId, outerInstanceId, 0, defaultSequenceFlow.getTargetFlowNode());
		}
	}
	
	/**
	 * An empty condition matches. A script error or a non-Boolean result leaves the result false.
	 */
	private boolean evaluateCondition(Long processInstanceId, SequenceFlow flow) {
		String condition = flow.getConditionExpression().toValue();
		if (condition != null && !condition.trim().isEmpty()) {
			boolean match = false;
			
			ScriptEngine scriptEngine = serviceManager.getScriptEngine();
			// The condition sees process data only, not the data of the node being left.
			serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, flow);
			
			try {
				Object obj = scriptEngine.eval(condition);
				match = obj instanceof Boolean? ((Boolean)obj).booleanValue():false;
			} catch (ScriptException e) {
				e.printStackTrace();
			}
			
			return match;
		}
		
		return true;
	}

	/**
	 * Creates the instance row and its data rows. A subprocess gets its properties and data
	 * objects as process data with outer id 0 and loop 0. An outer multi-instance Task run gets
	 * only its loop data output and input rows. An iteration gets properties, inputs and outputs
	 * except the loop ones, and any other node gets all of its properties and data.
	 */
	private Long createActivityInstance(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter, String state) {
		Long activityInstanceId = JdbcDao.getDao().createActivityInstance(processInstanceId, outerInstanceId, node, loopCounter, state);

		if (node instanceof SubProcess)
		{
			List<XMLElement> list = ((SubProcess)node).getPropertyList();
			list.addAll(((SubProcess)node).getDataObjects());
			for (Iterator<XMLElement> it = list.iterator(); it.hasNext();)
			{
				ItemAwareElement data = (ItemAwareElement)it.next();
				JdbcDao.getDao().createProcessInstanceData(processInstanceId, 0l, 0, data);
			}
			
			return activityInstanceId;
		}
		
		List<XMLElement> list = new ArrayList<XMLElement>();
		
		if (node instanceof Activity)
		{
			Activity activity = (Activity)node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
			{
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics)loopCharacteristics;
				// The outer run of a non-Task multi-instance activity gets no data rows.
				if (loopCounter == 0)
				{
					if (activity instanceof Task)					
					{
						list.add(mi.getLoopDataOutput());
						list.add(mi.getLoopDataInput());
					}
				} else if (loopCounter > 0)
				{
					list.addAll(activity.getPropertyList());
					for (Iterator<XMLElement> it0 = activity.getDataOutputs().iterator(); it0.hasNext(); )
					{
						XMLElement ele = it0.next();
						if (ele == mi.getLoopDataOutput()) continue;
						list.add(ele);
					}
					for (Iterator<XMLElement> it0 = activity.getDataInputs().iterator(); it0.hasNext(); )
					{
						XMLElement ele = it0.next();
						if (ele == mi.getLoopDataInput()) continue;
						list.add(ele);
					}
				}
			} else {
				list.addAll(activity.getPropertyList());
				list.addAll(activity.getDataInOuts());
			}
		} else if (node instanceof CatchEvent)
		{
			list.addAll(((CatchEvent)node).getPropertyList());
			list.addAll(((CatchEvent)node).getDataOutputList());
		} else if (node instanceof ThrowEvent)
		{
			list.addAll(((ThrowEvent)node).getPropertyList());
			list.addAll(((ThrowEvent)node).getDataInputList());
		}

		for (Iterator<XMLElement> it = list.iterator(); it.hasNext();)
		{
			ItemAwareElement data = (ItemAwareElement)it.next();
			// Null entries, such as a missing loop data input or output, are skipped.
			if (data == null) continue;
			JdbcDao.getDao().createActivityInstanceData(processInstanceId, 
					activityInstanceId, 
					loopCounter, data);
		}
		
		return activityInstanceId;
	}

	/**
	 * Returns one map per data element in the map, with keys such as "data_name", "data_id",
	 * "data_value", "data_xml_value" and "data_element".
	 */
	public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId, Map<String, XMLElement> dataMap) {
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, dataMap);
	}

	public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId, int loopCounter, FlowNode node) {
		return JdbcDao.getDao().getActivityInstanceData(processInstanceId, loopCounter, BPMNModelUtils.getDataMap(node), node);
	}

	public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId, FlowNode node) {
		return JdbcDao.getDao().getActivityInstanceData(processInstanceId, null, BPMNModelUtils.getDataMap(node), node);
	}

	/**
	 * Loop-scoped lookup, used to read the multi-instance item stored under an outer instance for
	 * one iteration.
	 */
	public Object getActivityInstanceData(Long activityInstanceId, int loopCounter, String dataId, boolean isComplex) {
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, loopCounter, dataId, isComplex);
	}
	
	/**
	 * Same lookup as the loop overload, with a null loop counter passed to the DAO.
	 */
	public Object getActivityInstanceData(Long activityInstanceId, String dataId, boolean isComplex) {
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, null, dataId, isComplex);
	}

	/**
	 * Returns the given data item from each inner instance of the activity instance; the
	 * multi-instance join uses it to build the loop output collection.
	 */
	public List<Object> getActivityInnerInstancesData(Long activityInstanceId, String dataId, boolean isComplex) {
		return JdbcDao.getDao().getActivityInnerInstancesData(activityInstanceId, dataId, isComplex);
	}
	
	/**
	 * The isComplex and isBytesValue flags are passed through unchanged; how the value is stored
	 * is decided by the DAO.
	 */
	public void updateActivityInstanceData(Long activityInstanceId, String dataId, Object value, boolean isComplex, boolean isBytesValue) {
		JdbcDao.getDao().updateActivityInstanceData(activityInstanceId, dataId, value, isComplex, isBytesValue);
	}

	/**
	 * Highlighting happens only when a viewer is registered for the instance's global key; with no
	 * viewer it does nothing.
	 */
	private void highLightActiveActivity(Long processInstanceId, FlowNode node, boolean isActive)
	{
		Map<String, Object> procInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);
		InstanceViewer instanceViewer = serviceManager.getEngine().getInstanceViewer((String)procInstance.get("global_key"));

		if (instanceViewer != null)
		{
			instanceViewer.highLightActiveActivity(node.getId(), isActive);
		}
	}

	/**
	 * Only changes the state to "closed.terminated"; it does not clear the highlight, copy data or
	 * follow any flow.
	 */
	public void terminateActivity(Long activityInstanceId) {
		JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.terminated");
	}

	/**
	 * Deletes the data rows before the instance row they belong to.
	 */
	public void deleteActivityInstance(Long activityInstanceId) {
		JdbcDao.getDao().deleteActivityInstanceData(activityInstanceId);
		JdbcDao.getDao().deleteActivityInstance(activityInstanceId);
	}

}
