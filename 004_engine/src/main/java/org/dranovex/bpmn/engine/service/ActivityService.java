/*
 * Runs BPMN flow nodes for a process instance and stores each node run as an activity instance row
 * through JdbcDao. Each row is keyed by process instance, outer instance (0 at top level) and loop
 * counter. startActivity opens the row and highlights the node. executeActivity copies inputs and
 * runs the node's own behaviour, returning whether the node finishes at once. completeActivity
 * copies outputs, closes the row, handles standard loops and multi-instance completion, and climbs
 * out of finished subprocesses. It then follows outgoing sequence flows or completes the process.
 * The graph is walked by recursion, so a chain of nodes that finish at once runs depth-first
 * inside one startActivity call. Nodes that wait return false and are left for a later
 * completeActivity call.
 */
package org.dranovex.bpmn.engine.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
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
import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.Utils;
import org.dranovex.bpmn.engine.ProcessInstanceFileTab;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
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
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.ScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.SendTask;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.StandardLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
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
 * Keeps only the service manager; every activity state it reads or changes is stored through
 * JdbcDao rather than in fields.
 */
public class ActivityService {

	/**
	 * Gives access to the process service, worklist service, script engine and application view
	 * used throughout execution.
	 */
	private ServiceManager serviceManager;

	public ActivityService(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager() {
		return this.serviceManager;
	}

	@SuppressWarnings("unchecked")
	public List<String> getActiveActivities(Long processInstanceId) {
		return JdbcDao.getDao().getActiveActivities(processInstanceId);
	}

	public List<Map<String, Object>> getActivityInstances(Long processInstanceId) {
		// Passes null as the state argument, where getActiveActivityInstances passes "open" for
		// the same query.
		return JdbcDao.getDao().getActivityInstances(processInstanceId, null);
	}

	public List<Map<String, Object>> getActiveActivityInstances(Long processInstanceId) {
		// completeActivity uses an empty result of this query to decide that the whole process
		// instance may be completed.
		return JdbcDao.getDao().getActivityInstances(processInstanceId, "open");
	}

	/**
	 * Looks a row up by its full key: process instance, outer instance, node id and loop counter.
	 * changeActivityInstanceState reads "id" and "state" from the result and treats a null "id" as
	 * no row yet.
	 */
	public Map<String, Object> getActivityInstance(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter) {
		return JdbcDao.getDao().getActivityInstance(processInstanceId, outerInstanceId, node.getId(), loopCounter, null);
	}

	public Map<String, Object> getActivityInstance(Long activityInstanceId) {
		return JdbcDao.getDao().getActivityInstance(activityInstanceId);
	}

	public List<Map<String, Object>> getActivityInnerInstances(Long outerInstanceId) {
		return JdbcDao.getDao().getActivityInnerInstances(outerInstanceId);
	}

	/**
	 * Matches by process instance and node id only, with no outer instance or loop counter; the
	 * parallel gateway join relies on this.
	 */
	public boolean checkActivityInstanceState(Long processInstanceId, FlowNode node, String state) {
		return JdbcDao.getDao().checkActivityInstanceState(processInstanceId, node.getId(), state);
	}

	/**
	 * A top-level start uses outer instance 0 and loop counter 0, the same key that
	 * messageStartActivity opens rows under.
	 */
	public void startActivity(Long processInstanceId, FlowNode node) {
		startActivity(processInstanceId, 0L, 0, node);
	}

	/**
	 * The row is created or reopened as "open.running" first, so executeActivity has an id to
	 * store data under. When executeActivity reports the node finished, completion follows at
	 * once; that in turn starts successors inside this same call.
	 */
	public void startActivity(Long processInstanceId, Long outerInstanceId, int loopCounter, FlowNode node) {
		Long activityInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, node, loopCounter, "open.running");
		highLightActiveActivity(processInstanceId, node, true);
		if (executeActivity(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter)) {
			completeActivity(processInstanceId, outerInstanceId, activityInstanceId, loopCounter, node);
		}
	}

	/**
	 * Puts every data item of the node into the engine under its "data_name". A plain "data_value"
	 * goes in as is. When only "data_xml_value" is present, it is decoded into an element tree
	 * built from the item's schema. When both are null, null is put.
	 */
	public void setActivityDataVariables(ScriptEngine engine, Long activityInstanceId, FlowNode node) {
		List<Map<String, Object>> list = getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataMap(node));
		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> data = it.next();
			Object value = data.get("data_value");
			if (value == null) {
				value = data.get("data_xml_value");
				// The XML value is read as an InputStream and decoded against a fresh tree
				// generated from the item's structure, so scripts see typed elements rather than
				// raw XML.
				if (value != null) {
					XMLComplexElement xml = XMLModelUtils.generateXmlFromSchema(((ItemAwareElement) data.get("data_element")).getStructure());
					XMLModelCodec codec = new XMLModelCodec();
					codec.decode(XMLModelUtils.parseXml((InputStream) value).getDocumentElement(), xml);
					value = xml;
				}
			}
			engine.put((String) data.get("data_name"), value);
		}
	}

	/**
	 * Works as get-or-create. When no row matches the key, a new one is made together with its
	 * data rows. Otherwise the state is written only if it differs. For example, calling with
	 * "open.running" on a row already running writes nothing and returns the same id.
	 */
	public Long changeActivityInstanceState(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter, String state) {
		Map<String, Object> activityInstanceData = getActivityInstance(processInstanceId, outerInstanceId, node, loopCounter);
		Long activityInstanceId = (Long) activityInstanceData.get("id");
		if (activityInstanceId == null) {
			activityInstanceId = createActivityInstance(processInstanceId, outerInstanceId, node, loopCounter, state);
		} else if (!state.equals(activityInstanceData.get("state"))) {
			JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, state);
		}
		return activityInstanceId;
	}

	/**
	 * Only the state and the highlight change here; the aborted row and its data rows stay in
	 * place.
	 */
	public void abortActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.aborted");
		highLightActiveActivity(processInstanceId, node, false);
	}

	/**
	 * Returns true when the node finished during this call, so startActivity should complete it.
	 * It returns false when the node waits, or when this method has already handled completion
	 * itself.
	 */
	private boolean executeActivity(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		boolean complete = true;

		// Inputs are copied before anything else, so loop conditions, scripts and web service
		// requests below all see the associated data.
		executeDataInputAssociation(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter);

		if (node instanceof Activity) {
			LoopCharacteristics loopCharacteristics = ((Activity) node).getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) loopCharacteristics;
				DataInput inputDataItem = mi.getInputDataItem();
				ItemAwareElement loopDataInput = mi.getLoopDataInput();
				// A multi-instance activity runs in two levels. The instance with loop counter 0
				// is the outer one. It splits the loop data input into inner instances numbered
				// 1..n, each with this instance as its outer instance, and it completes here only
				// when there are none. miActivity completes it once every inner instance is closed.
				if (loopCounter == 0 && loopDataInput != null) {
					// For a Task, the loop data comes from the activity's own data rows, which the
					// input associations above have just filled from process data. For a
					// SubProcess, it is read from process instance data. Neither branch runs for
					// other node types, so loopData stays null for them.
					Object loopData = null;
					if (node instanceof Task) {
						loopData = getActivityInstanceData(activityInstanceId, mi.getLoopDataInputRef(), loopDataInput.isComplexData(), false);
					} else if (node instanceof SubProcess) {
						loopData = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, mi.getLoopDataInputRef(), loopDataInput.isComplexData(), false);
					}
					// Without loop data the outer instance stays "open.running", starts no inner
					// instance and is not completed here.
					if (loopData == null) {
						return false;
					}
					// The loop data is decoded against its schema, and the first collection child
					// holds the items; with no collection child the item list stays empty.
					XMLComplexElement xml = XMLModelUtils.generateXmlFromSchema(loopDataInput.getStructure());
					XMLModelCodec codec = new XMLModelCodec();
					codec.decode(XMLModelUtils.parseXml((InputStream) loopData).getDocumentElement(), xml);
					List<XMLElement> xmlElementList = new ArrayList<XMLElement>();
					for (Object content : xml.getXMLElements()) {
						if (content instanceof XMLCollectionElement) {
							xmlElementList = ((XMLCollectionElement) content).getXMLElements();
							break;
						}
					}
					// The cardinality is stored before any inner instance starts. An inner
					// instance that finishes at once calls miActivity, which waits while fewer
					// inner instances than this number exist.
					if (inputDataItem != null) {
						JdbcDao.getDao().setActivityLoopCardinality(activityInstanceId, xmlElementList.size());
						// Example: a collection of 3 items gives inner instances with loop
						// counters 1, 2 and 3. Each item is stored under this outer instance id
						// with its counter, as an XML string for complex data or as toValue text
						// otherwise. A Task stores it as activity data, a SubProcess as process
						// data.
						for (int i = 0, loopCount = xmlElementList.size(); i < loopCount; i++) {
							int loopCounterNew = i + 1;
							String value = null;
							if (inputDataItem.isComplexData()) {
								XMLModelCodec codecNew = new XMLModelCodec();
								Document doc = XMLModelUtils.createDocument();
								codecNew.encode(doc, (XMLComplexElement) xmlElementList.get(i), "");
								value = XMLModelUtils.getXml(doc);
							} else {
								value = xmlElementList.get(i).toValue();
							}
							if (node instanceof Task) {
								JdbcDao.getDao().createActivityInstanceData(processInstanceId, activityInstanceId, inputDataItem, loopCounterNew, value, inputDataItem.isComplexData(),
										false);
							} else if (node instanceof SubProcess) {
								JdbcDao.getDao().createProcessInstanceData(processInstanceId, activityInstanceId, loopCounterNew, inputDataItem, value, inputDataItem.isComplexData(),
										false);
							}
							// Each inner instance runs synchronously before the next one is stored
							// and started.
							startActivity(processInstanceId, activityInstanceId, loopCounterNew, node);
						}
						// An empty collection starts no inner instance, so the outer one completes here.
						return xmlElementList.isEmpty();
					}
					// With loop data but no input data item, no inner instance is created and the
					// outer instance stays open.
					return false;
				}
			} else if (loopCharacteristics instanceof StandardLoopCharacteristics) {
				StandardLoopCharacteristics standardLoopCharacteristics = (StandardLoopCharacteristics) loopCharacteristics;

				// A test-before loop checks its condition before the body runs, on every start
				// including the first, with the current loop counter.
				if (standardLoopCharacteristics.isTestBefore()) {
					String loopCondition = standardLoopCharacteristics.getLoopCondition();
					// An empty loopMaximum means no limit (Integer.MAX_VALUE); any other text must
					// parse as an int or a NumberFormatException is thrown.
					int loopMaximum = standardLoopCharacteristics.getLoopMaximum().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(standardLoopCharacteristics.getLoopMaximum());
					boolean loop = false;
					ScriptEngine engine = serviceManager.getScriptEngine();
					// The condition sees process data, this activity's data, loopCounter and
					// loopMaximum as script variables.
					serviceManager.getProcessService().setProcessDataVariables(engine, processInstanceId, node);
					setActivityDataVariables(engine, activityInstanceId, node);
					engine.put("loopCounter", loopCounter);
					engine.put("loopMaximum", loopMaximum);
					try {
						Object result = engine.eval(loopCondition);
						// A result that is not a Boolean counts as false, and a script error is
						// printed and leaves loop false, so either case ends the loop.
						loop = (result instanceof Boolean) ? (Boolean) result : false;
					} catch (ScriptException e) {
						e.printStackTrace();
					}
					// Example: with loopMaximum 3 the run with counter 3 stops even when the
					// condition is true. The row is closed here and completeActivity gets a null
					// instance id. That skips output associations, state change and loop handling,
					// and only the sequence-flow part runs. Returning false keeps startActivity
					// from completing the row a second time.
					if (!loop || (loopCounter >= loopMaximum)) {
						JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.completed");
						// The highlight is cleared only when no open instance of the same node
						// remains under any other outer instance that shares this one's parent.
						boolean allInnerInstanceClosed = !hasOtherActiveInnerInstance((Long) getActivityInstance(outerInstanceId).get("outer_instance_id"), node.getId(), outerInstanceId);
						if (allInnerInstanceClosed) {
							highLightActiveActivity(processInstanceId, node, false);
						}
						completeActivity(processInstanceId, outerInstanceId, null, loopCounter, node);
						return false;
					}
				}
			}
		}

		// The subprocess body starts under this activity instance as its outer instance. The
		// subprocess completes later, when completeActivity climbs out of a body node that has no
		// outgoing flows.
		if (node instanceof SubProcess) {
			serviceManager.getProcessService().startSubProcess(processInstanceId, activityInstanceId, (SubProcess) node);
			complete = false;
		} else if (node instanceof ParallelGateway) {
			// A join completes only when the source node of every incoming flow has a
			// "closed.completed" instance. Example with two incoming flows: the first arrival
			// finds the other source still open and returns false. The second arrival reaches the
			// same row through changeActivityInstanceState, finds both sources completed and
			// completes it.
			for (Iterator<?> it = node.getIncomingSequenceFlows().iterator(); it.hasNext();) {
				SequenceFlow sequenceFlow = (SequenceFlow) it.next();
				complete = complete && checkActivityInstanceState(processInstanceId, sequenceFlow.getSourceFlowNode(), "closed.completed");
				if (!complete)
					break;
			}
		} else if (node instanceof UserTask) {
			// The task waits; it is completed through the work item created here.
			complete = false;
			serviceManager.getWorklistService().createWorkItem(processInstanceId, outerInstanceId, activityInstanceId, loopCounter, (UserTask) node);
		} else if (node instanceof ScriptTask) {
			ScriptTask scriptTask = (ScriptTask) node;
			String script = scriptTask.getScript();
			// An empty script is not run, and the task completes at once.
			if (!script.isEmpty()) {
				executeScriptTask(processInstanceId, activityInstanceId, loopCounter, scriptTask, script);
			}
		} else if (node instanceof ServiceTask) {
			ServiceTask serviceTask = (ServiceTask) node;
			Operation operation = serviceTask.getOperation();
			if (operation != null) {
				// A null response is treated as a one-way call, and the task completes normally.
				SOAPMessage response = executeWebServiceTask(activityInstanceId, loopCounter, serviceTask, operation);
				if (response != null) {
					SOAPBody body = XMLModelUtils.getSOAPBody(response);
					if (body != null) {
						// On a SOAP fault the task is aborted and not completed. For each boundary
						// event, only its first error definition is used. The fault detail XML is
						// stored in the event's data output whose item matches the error
						// structure, and the event starts under the task's outer instance and loop
						// counter.
						if (body.hasFault()) {
							abortActivity(processInstanceId, activityInstanceId, node);
							Set<?> boundaryEvents = serviceTask.getBoundaryEvents();
							for (Iterator<?> it = boundaryEvents.iterator(); it.hasNext();) {
								BoundaryEvent boundaryEvent = (BoundaryEvent) it.next();
								List<?> eventDefinitionList = boundaryEvent.getAllEventDefinitionList();
								for (Iterator<?> it2 = eventDefinitionList.iterator(); it2.hasNext();) {
									XMLElement eventDefinition = (XMLElement) it2.next();
									if (eventDefinition instanceof ErrorEventDefinition) {
										DataOutput dataOutput = boundaryEvent.getDataOutputByItemRef(((ErrorEventDefinition) eventDefinition).getError().getStructureRef());
										// The boundary event row is opened first so the fault
										// detail can be written into it. startActivity then finds
										// that same row through changeActivityInstanceState and
										// runs from there.
										Long boundaryActivityInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, loopCounter,
												"open.running");
										updateActivityInstanceData(boundaryActivityInstanceId, dataOutput.getId(), XMLModelUtils.getXml(XMLModelUtils.getSOAPFaultDetail(body.getFault())), dataOutput.isComplexData(), false);
										startActivity(processInstanceId, outerInstanceId, loopCounter, boundaryEvent);
										break;
									}
								}
							}
							return false;
						} else {
							// On success, the first child of the SOAP body is stored in the data
							// output bound to the out message's item. The output associations run
							// at completion and can then pass it on.
							if (operation.getOutMessage() != null) {
								DataOutput dataOutput = serviceTask.getDataOutputByItemRef(operation.getOutMessage().getItemRef());
								updateActivityInstanceData(activityInstanceId, dataOutput.getId(), XMLModelUtils.getXml(body.getFirstChild()), dataOutput.isComplexData(), false);
							}
						}
					}
				}
			}
		} else if (node instanceof SendTask) {
			SendTask sendTask = (SendTask) node;
			Operation operation = sendTask.getOperation();
			if (operation != null) {
				SOAPMessage response = executeWebServiceTask(activityInstanceId, loopCounter, sendTask, operation);
				if (response != null) {
					SOAPBody body = XMLModelUtils.getSOAPBody(response);
					if (body != null) {
						// Fault handling matches the service task: abort, hand the fault detail to
						// the first error boundary event of each boundary event, and skip normal
						// completion.
						if (body.hasFault()) {
							abortActivity(processInstanceId, activityInstanceId, node);
							Set<?> boundaryEvents = sendTask.getBoundaryEvents();
							for (Iterator<?> it = boundaryEvents.iterator(); it.hasNext();) {
								BoundaryEvent boundaryEvent = (BoundaryEvent) it.next();
								List<?> eventDefinitionList = boundaryEvent.getAllEventDefinitionList();
								for (Iterator<?> it2 = eventDefinitionList.iterator(); it2.hasNext();) {
									XMLElement eventDefinition = (XMLElement) it2.next();
									if (eventDefinition instanceof ErrorEventDefinition) {
										DataOutput dataOutput = boundaryEvent.getDataOutputByItemRef(((ErrorEventDefinition) eventDefinition).getError().getStructureRef());
										Long boundaryActivityInstanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, loopCounter,
												"open.running");
										updateActivityInstanceData(boundaryActivityInstanceId, dataOutput.getId(), XMLModelUtils.getXml(XMLModelUtils.getSOAPFaultDetail(body.getFault())), dataOutput.isComplexData(), false);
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
			// Runs after a successful call, and also when there is no operation or no response.
			// The data input bound to the message's item is read as bytes and delivered to each
			// message flow target that is a flow node.
			Message inMessage = sendTask.getMessage();
			if (inMessage != null) {
				DataInput dataInput = sendTask.getDataInputByItemRef(inMessage.getItemRef());
				Object messageData = getActivityInstanceData(activityInstanceId, dataInput.getId(), dataInput.isComplexData(), true);

				List<?> messageFlowList = sendTask.getOutgoingMessageFlows();
				for (Iterator<?> it = messageFlowList.iterator(); it.hasNext();) {
					MessageFlow messageFlow = (MessageFlow) it.next();
					XMLElement targetElement = messageFlow.getTargetElement();
					if (targetElement instanceof FlowNode) {
						messageStartActivity(processInstanceId, (FlowNode) targetElement, messageData);
					}
				}
			}
		} else if (node instanceof ReceiveTask) {
			ReceiveTask receiveTask = (ReceiveTask) node;
			// A receive task waits only when some message flow points at it; without one it
			// completes at once.
			if (!receiveTask.getIncomingMessageFlows().isEmpty()) {
				complete = false;
			}
		} else if (node instanceof EventBasedGateway) {
			// The gateway waits; messageStartActivity closes it when a message reaches an
			// intermediate catch event placed after an exclusive event gateway.
			complete = false;
		}

		return complete;
	}

	/**
	 * Delivers a message to a node of another process. The receiving instance is found by that
	 * node's parent process id and the sender's "global_key", or created when none exists. The
	 * target node then opens at top level, receives the message data and completes, which carries
	 * the receiving flow on.
	 */
	private void messageStartActivity(Long processInstanceId, FlowNode flowNode, Object messageData) {
		Map<String, Object> processInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);
		Map<String, Object> processInstanceReceived = serviceManager.getProcessService().getProcessInstance(BPMNModelUtils.getParentProcess(flowNode).getId(),
				(String) processInstance.get("global_key"));
		Long processInstanceReceivedId = null;
		if (processInstanceReceived.isEmpty()) {
			// A new receiving instance is built from the target's parent process and the sender's
			// instance map, and the view is told that the instance list changed.
			processInstanceReceivedId = serviceManager.getProcessService().createProcessInstance(BPMNModelUtils.getParentProcess(flowNode), processInstance);
			serviceManager.getApp().fireViewEvent("instanceChange", null);
		} else {
			processInstanceReceivedId = (Long) processInstanceReceived.get("id");
		}
		if (flowNode instanceof IntermediateCatchEvent) {
			// intermediate message catch event.
			for (Iterator<?> it = flowNode.getIncomingSequenceFlows().iterator(); it.hasNext();) {
				SequenceFlow sequenceFlow = (SequenceFlow) it.next();
				FlowNode source = sequenceFlow.getSourceFlowNode();
				if (source instanceof EventBasedGateway) {
					EventBasedGateway eventGateway = (EventBasedGateway) source;
					// Only an exclusive event gateway is closed, and only the first one found
					// among the incoming flows, so the gateway stops waiting once this branch
					// fires.
					if ("Exclusive".equals(eventGateway.getEventGatewayType())) {
						highLightActiveActivity(processInstanceReceivedId, eventGateway, false);
						changeActivityInstanceState(processInstanceReceivedId, 0L, eventGateway, 0, "closed.completed");
						break;
					}
				}
			}
		}
		// The target is always keyed at outer instance 0 and loop counter 0 in the receiving
		// instance.
		Long activityInstanceId = changeActivityInstanceState(processInstanceReceivedId, 0L, flowNode, 0, "open.running");
		serviceManager.getProcessService().highLightProcess(processInstanceReceivedId, true);
		highLightActiveActivity(processInstanceReceivedId, flowNode, true);
		Message message = flowNode.getMessage();
		// The message data is written as bytes into the data output matching the message's item
		// before completion, so the output associations can copy it onward.
		if (message != null) {
			DataOutput dataOutput = null;
			if (flowNode instanceof ReceiveTask) {
				dataOutput = ((ReceiveTask) flowNode).getDataOutputByItemRef(message.getItemRef());
			} else if (flowNode instanceof CatchEvent) {
				dataOutput = ((CatchEvent) flowNode).getDataOutputByItemRef(message.getItemRef());
			}
			updateActivityInstanceData(activityInstanceId, dataOutput.getId(), messageData, dataOutput.isComplexData(), true);
		}
		completeActivity(processInstanceReceivedId, 0L, activityInstanceId, 0, flowNode);
	}

	/**
	 * Loads process and activity data into the engine, runs the script, then writes every data
	 * variable back from the engine. A script error is printed and the write-back still runs.
	 */
	private void executeScriptTask(Long processInstanceId, Long activityInstanceId, int loopCounter, ScriptTask scriptTask, String script) {
		ScriptEngine engine = serviceManager.getScriptEngine();
		serviceManager.getProcessService().setProcessDataVariables(engine, processInstanceId, scriptTask);
		setActivityDataVariables(engine, activityInstanceId, scriptTask);
		try {
			engine.eval(script);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		List<Map<String, Object>> list = getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataMap(scriptTask));
		for (Iterator<?> it = list.iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) it.next();
			// A null engine value is skipped, so a script cannot set a data item back to null.
			Object value = engine.get((String) data.get("data_name"));
			if (value != null) {
				boolean isXml = false;
				// An element tree is encoded back into XML bytes and stored as complex data; any
				// other value is stored as is, marked not complex.
				if (value instanceof XMLComplexElement) {
					isXml = true;
					Document doc = XMLModelUtils.createDocument();
					XMLModelCodec codec = new XMLModelCodec();
					codec.encode(doc, (XMLComplexElement) value, "");
					value = XMLModelUtils.getXml(doc).getBytes();
				}
				updateActivityInstanceData(activityInstanceId, (String) data.get("data_id"), value, isXml, true);
			}
		}
	}

	/**
	 * Builds the SOAP request from the data input bound to the operation's in message and sends it
	 * to the endpoint of the operation's interface. Request and response are printed to standard
	 * output. Returns null when the task has no such data input or the call gives no response.
	 */
	private SOAPMessage executeWebServiceTask(Long activityInstanceId, int loopCounter, Task task, Operation operation) {
		SOAPMessage soapResponse = null;
		String endpoint = operation.getInterface().getEndPointAddress();
		DataInput dataInput = task.getDataInputByItemRef(operation.getInMessage().getItemRef());
		if (dataInput != null) {
			InputStream in = (InputStream) getActivityInstanceData(activityInstanceId, dataInput.getId(), dataInput.isComplexData(), false);
			// With no stored input, a request skeleton is generated from the input's schema and
			// encoded with the "m:" prefix, so a call is still made with empty content.
			if (in == null) {
				XMLComplexElement xml = XMLModelUtils.generateXmlFromSchema(dataInput.getStructure());
				Document doc = XMLModelUtils.createDocument();
				XMLModelCodec codec = new XMLModelCodec();
				codec.encode(doc, xml, "m:");
				in = new ByteArrayInputStream(XMLModelUtils.getXml(doc).getBytes());
			}
			SOAPMessage soapRequest = Utils.createSOAPMessage(XMLModelUtils.parseXml(in));

			System.out.println("\nRequest SOAP Message : ");
			printSOAPMessage(soapRequest);

			soapResponse = Utils.invokeWebService(endpoint, soapRequest);

			System.out.println("\nResponse SOAP Message : ");
			if (soapResponse == null) {
				System.out.println("One-way Operation. No Response.");
			} else {
				printSOAPMessage(soapResponse);
			}
		}
		return soapResponse;
	}

	/**
	 * Prints the document element of the message's SOAP part as XML text.
	 */
	private void printSOAPMessage(SOAPMessage soapMessage) {
		Element sourceContent = soapMessage.getSOAPPart().getDocumentElement();
		System.out.println(XMLModelUtils.getXml(sourceContent));
	}

	/**
	 * Copies data into the node's data inputs along its input associations; only activities and
	 * throw events have them. Each source reference is first mapped through a data object or data
	 * store reference to the id it refers to. The value is then read as bytes from the place that
	 * fits the loop role, and written into this instance's input row.
	 */
	private void executeDataInputAssociation(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		List<XMLElement> dataInputAssociationList = new ArrayList<XMLElement>();
		ItemAwareElement loopDataInput = null;
		DataInput loopInputItem = null;
		if (node instanceof Activity) {
			LoopCharacteristics loopCharacteristics = ((Activity) node).getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) loopCharacteristics;
				loopDataInput = mi.getLoopDataInput();
				loopInputItem = mi.getInputDataItem();
			}
			dataInputAssociationList.addAll(((Activity) node).getDataInputAssociationList());
		} else if (node instanceof ThrowEvent) {
			dataInputAssociationList.addAll(((ThrowEvent) node).getDataInputAssociationList());
		}
		for (XMLElement association : dataInputAssociationList) {
			String sourceRef = ((DataInputAssociation) association).getSourceRef();
			DataInput dataInput = null;
			if (node instanceof Activity) {
				dataInput = ((Activity) node).getDataInput(((DataInputAssociation) association).getTargetRef());
			} else if (node instanceof ThrowEvent) {
				dataInput = ((ThrowEvent) node).getDataInput(((DataInputAssociation) association).getTargetRef());
			}
			if (dataInput != null) {
				// TODO process may not be direct parent.
				FlowElement data = BPMNModelUtils.getFlowElement(BPMNModelUtils.getParentProcess(node), sourceRef);
				if (data instanceof DataObjectReference) {
					sourceRef = ((DataObjectReference) data).getDataObjectRef();
				} else if (data instanceof DataStoreReference) {
					sourceRef = ((DataStoreReference) data).getDataStoreRef();
				}

				Object sourceRefData = null;
				// The multi-instance input data item is filled only in inner instances (counter
				// above 0). Each reads the item stored for its own counter under its outer
				// instance by executeActivity; the outer instance skips it.
				if (loopInputItem != null && loopInputItem.getId().equals(sourceRef)) {
					if (loopCounter > 0) {
						sourceRefData = getActivityInstanceData(outerInstanceId, loopCounter, sourceRef, loopInputItem.isComplexData(), true);
					}
				} else if (dataInput == loopDataInput) {
					if (loopCounter == 0) {
						sourceRefData = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, sourceRef, dataInput.isComplexData(), true);
					}
				} else {
					// When the source belongs to an enclosing multi-instance subprocess, the
					// outer_instance_id chain is walked up to that subprocess's instance. The copy
					// is then read by that instance's outer id and loop counter. Example: a task
					// in iteration 2 of subprocess S reads the data keyed by S's outer instance
					// and counter 2.
					SubProcess misp = BPMNModelUtils.getParentMISubProcess(node, sourceRef, true);
					if (misp != null) {
						Map<String, Object> activityInstanceData = getActivityInstance(outerInstanceId);
						while (!misp.getId().equals(activityInstanceData.get("activity_id"))) {
							activityInstanceData = getActivityInstance((Long) activityInstanceData.get("outer_instance_id"));
						}
						Long parentOuterInstanceId = (Long) activityInstanceData.get("outer_instance_id");
						int parentLoopCounter = (Integer) activityInstanceData.get("loopCounter");
						sourceRefData = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, parentOuterInstanceId, parentLoopCounter, sourceRef, dataInput.isComplexData(), true);
					} else {
						sourceRefData = serviceManager.getProcessService().getProcessInstanceData(processInstanceId, sourceRef, dataInput.isComplexData(), true);
					}
				}
				// When no value is found, the input row keeps whatever it held when created.
				if (sourceRefData != null) {
					updateActivityInstanceData(activityInstanceId, dataInput.getId(), sourceRefData, dataInput.isComplexData(), true);
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void executeDataOutputAssociation(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, FlowNode node, int loopCounter) {
		List<XMLElement> dataOutputAssociationList = new ArrayList<XMLElement>();
		ItemAwareElement loopDataOutput = null;
		DataOutput loopOutputItem = null;
		if (node instanceof Activity) {
			LoopCharacteristics loopCharacteristics = ((Activity) node).getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) loopCharacteristics;
				loopDataOutput = mi.getLoopDataOutput();
				loopOutputItem = mi.getOutputDataItem();
				// The outer instance of a multi-instance subprocess gathers the output item of
				// every inner subprocess instance into the loop data output collection. It stores
				// that in process data and returns without handling any output association.
				if ((node instanceof SubProcess) && (loopCounter == 0) && (loopOutputItem != null)) {
					List<?> outputInstanceList = serviceManager.getProcessService().getSubProcessInstancesData(processInstanceId, activityInstanceId, loopOutputItem.getId(),
							loopOutputItem.isComplexData(), false);
					XMLComplexElement xml = XMLModelUtils.generateXmlFromSchema(loopDataOutput.getStructure());
					// The first child of the generated schema tree is taken as the collection that
					// receives one new element per output.
					XMLCollectionElement collection = (XMLCollectionElement) xml.getXMLElements().get(0);
					for (Iterator<?> it = outputInstanceList.iterator(); it.hasNext();) {
						Object outputValue = it.next();
						XMLElement collectionItem = collection.generateNewElement();
						collection.add(collectionItem);

						// Complex stream values are decoded into the new element; anything else is
						// set as its text through toString.
						if (collectionItem instanceof XMLComplexElement && (outputValue instanceof InputStream) && loopOutputItem.isComplexData()) {
							XMLModelCodec codec = new XMLModelCodec();
							codec.decode(XMLModelUtils.parseXml((InputStream) outputValue).getDocumentElement(), (XMLComplexElement) collectionItem);
						} else {
							collectionItem.setValue(outputValue.toString());
						}
					}
					Document doc = XMLModelUtils.createDocument();
					XMLModelCodec codec = new XMLModelCodec();
					codec.encode(doc, xml, "");
					byte[] data = XMLModelUtils.getXml(doc).getBytes();
					if (data != null) {
						serviceManager.getProcessService().updateProcessInstanceData(processInstanceId, loopDataOutput.getId(), data, loopDataOutput.isComplexData(), true);
					}
					return;
				}
			}
			dataOutputAssociationList.addAll(((Activity) node).getDataOutputAssociationList());
		} else if (node instanceof CatchEvent) {
			dataOutputAssociationList.addAll(((CatchEvent) node).getDataOutputAssociationList());
		}
		for (XMLElement association : dataOutputAssociationList) {
			String targetRef = ((DataOutputAssociation) association).getTargetRef();
			DataOutput dataOutput = null;
			if (node instanceof Activity) {
				dataOutput = ((Activity) node).getDataOutput(((DataOutputAssociation) association).getSourceRef());
			} else if (node instanceof CatchEvent) {
				dataOutput = ((CatchEvent) node).getDataOutput(((DataOutputAssociation) association).getSourceRef());
			}
			if (dataOutput != null) {
				// TODO process may not be direct parent.
				FlowElement data = BPMNModelUtils.getFlowElement(BPMNModelUtils.getParentProcess(node), targetRef);
				if (data instanceof DataObjectReference) {
					targetRef = ((DataObjectReference) data).getDataObjectRef();
				} else if (data instanceof DataStoreReference) {
					targetRef = ((DataStoreReference) data).getDataStoreRef();
				}

				Object targetRefData = null;
				// An inner instance stores its output item under its outer instance with its own
				// counter, so the outer one can collect all items later; the outer instance skips
				// this.
				if (loopOutputItem != null && loopOutputItem.getId().equals(targetRef)) {
					if (loopCounter > 0) {
						Object outputData = getActivityInstanceData(activityInstanceId, dataOutput.getId(), dataOutput.isComplexData(), true);
						JdbcDao.getDao().createActivityInstanceData(processInstanceId, (Long) getActivityInstance(activityInstanceId).get("outer_instance_id"), loopOutputItem, loopCounter, outputData,
								loopOutputItem.isComplexData(), true);
					}
				} else if (dataOutput == loopDataOutput) {
					if (loopCounter == 0 && loopOutputItem != null) {
						List<Object> outputInstanceList = getActivityInnerInstancesData(activityInstanceId, loopOutputItem.getId(), loopOutputItem.isComplexData(), false);

						XMLComplexElement xml = XMLModelUtils.generateXmlFromSchema(dataOutput.getStructure());
						XMLCollectionElement collection = (XMLCollectionElement) xml.getXMLElements().get(0);
						for (Iterator<?> it = outputInstanceList.iterator(); it.hasNext();) {
							Object outputValue = it.next();
							XMLElement collectionItem = collection.generateNewElement();
							collection.add(collectionItem);

							if (collectionItem instanceof XMLComplexElement && (outputValue instanceof InputStream) && loopOutputItem.isComplexData()) {
								XMLModelCodec codec = new XMLModelCodec();
								codec.decode(XMLModelUtils.parseXml((InputStream) outputValue).getDocumentElement(), (XMLComplexElement) collectionItem);
							} else {
								collectionItem.setValue(outputValue.toString());
							}
						}
						Document doc = XMLModelUtils.createDocument();
						XMLModelCodec codec = new XMLModelCodec();
						codec.encode(doc, xml, "");
						targetRefData = XMLModelUtils.getXml(doc).getBytes();
					}
				} else {
					targetRefData = getActivityInstanceData(activityInstanceId, dataOutput.getId(), dataOutput.isComplexData(), true);
					SubProcess misp = BPMNModelUtils.getParentMISubProcess(node, targetRef, false);
					if (misp != null) {
						Map<String, Object> activityInstanceData = getActivityInstance(outerInstanceId);
						while (!misp.getId().equals(activityInstanceData.get("activity_id"))) {
							activityInstanceData = getActivityInstance((Long) activityInstanceData.get("outer_instance_id"));
						}
						Long parentOuterInstanceId = (Long) activityInstanceData.get("outer_instance_id");
						int parentLoopCounter = (Integer) activityInstanceData.get("loopCounter");
						MultiInstanceLoopCharacteristics loopCharacteristics = (MultiInstanceLoopCharacteristics) misp.getLoopCharacteristics();
						JdbcDao.getDao().createProcessInstanceData(processInstanceId, parentOuterInstanceId, parentLoopCounter, loopCharacteristics.getOutputDataItem(), targetRefData,
								loopCharacteristics.getOutputDataItem().isComplexData(), false);
						targetRefData = null;
					}
				}
				// Any value still set is written to process data under the resolved target id.
				if (targetRefData != null) {
					serviceManager.getProcessService().updateProcessInstanceData(processInstanceId, targetRef, targetRefData, dataOutput.isComplexData(), true);
				}
			}
		}
	}

	/**
	 * A null activityInstanceId, passed when a test-before loop ends, skips output copying, state
	 * change and loop handling, and goes straight to following the flow.
	 */
	public void completeActivity(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, int loopCounter, FlowNode node) {
		if (activityInstanceId != null) {
			// Outputs are copied before the row closes and before successors start, so they read
			// the new values.
			executeDataOutputAssociation(processInstanceId, outerInstanceId, activityInstanceId, node, loopCounter);
			JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.completed");

			LoopCharacteristics loopCharacteristics = null;
			if (node instanceof Activity) {
				loopCharacteristics = ((Activity) node).getLoopCharacteristics();
			}
			// An inner multi-instance run never follows sequence flows itself. miActivity
			// completes the outer instance once all inner runs are closed, and that completion
			// moves on.
			if (loopCounter > 0 && loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				miActivity(processInstanceId, outerInstanceId, loopCounter, node);
				return;
			} else if ((loopCounter == 0 || loopCharacteristics instanceof StandardLoopCharacteristics) && !hasOtherActiveInnerInstance((Long) getActivityInstance(outerInstanceId).get("outer_instance_id"), node.getId(), outerInstanceId)) {
				highLightActiveActivity(processInstanceId, node, false);
			}

			if (node instanceof Activity) {
				// When loopActivity starts another iteration, successors are not started now; they
				// start after the last iteration completes.
				if (loopActivity(processInstanceId, activityInstanceId, loopCounter, (Activity) node)) {
					return;
				}
			}
		}

		// A node with no outgoing flows inside a subprocess ends the subprocess run that is its
		// outer instance. That row is closed, the subprocess becomes the current node and its own
		// outer instance becomes current, so nested subprocesses unwind one level per pass.
		while (node.getOutgoingSequenceFlows().isEmpty() && node.getParent().getParent() instanceof SubProcess) {
			node = (SubProcess) node.getParent().getParent();

			Map<String, Object> activityInstance = getActivityInstance(outerInstanceId);
			outerInstanceId = (Long) activityInstance.get("outer_instance_id");

			JdbcDao.getDao().changeActivityInstanceState((Long) activityInstance.get("id"), "closed.completed");
			// A subprocess that is an inner multi-instance run reports to its outer instance
			// through miActivity instead of moving on itself.
			int subProcessLoopCounter = (Integer) activityInstance.get("loopCounter");
			if (subProcessLoopCounter > 0 && ((Activity) node).getLoopCharacteristics() instanceof MultiInstanceLoopCharacteristics) {
				miActivity(processInstanceId, (Long) activityInstance.get("outer_instance_id"), subProcessLoopCounter, node);
				return;
			} else if ((subProcessLoopCounter == 0 || ((Activity) node).getLoopCharacteristics() instanceof StandardLoopCharacteristics)
					&& !hasOtherActiveInnerInstance((Long) getActivityInstance((Long) activityInstance.get("outer_instance_id")).get("outer_instance_id"), node.getId(),
							(Long) activityInstance.get("outer_instance_id"))) {
				highLightActiveActivity(processInstanceId, node, false);
			}

			// A standard-loop subprocess may restart here, and then nothing after it starts yet.
			if (loopActivity(processInstanceId, (Long) activityInstance.get("id"), (Integer) activityInstance.get("loopCounter"), (Activity) node)) {
				return;
			}
		}

		// At top level, a node without outgoing flows completes the process only once no activity
		// instance is left open; otherwise the outgoing flows are followed.
		if (node.getOutgoingSequenceFlows().isEmpty()) {
			if (getActiveActivityInstances(processInstanceId).isEmpty()) {
				serviceManager.getProcessService().completeProcess(processInstanceId);
			}
		} else {
			startNextActivity(processInstanceId, outerInstanceId, node);
		}
	}

	/**
	 * Returns true when another iteration was started. A test-after loop evaluates its condition
	 * here, after the body, with process and activity data, loopCounter and loopMaximum. A
	 * test-before loop always restarts here and leaves the check to executeActivity.
	 */
	private boolean loopActivity(Long processInstanceId, Long activityInstanceId, int loopCounter, Activity activity) {
		LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();

		if (loopCharacteristics instanceof StandardLoopCharacteristics) {
			StandardLoopCharacteristics standardLoopCharacteristics = (StandardLoopCharacteristics) loopCharacteristics;

			int loopMaximum = standardLoopCharacteristics.getLoopMaximum().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(standardLoopCharacteristics.getLoopMaximum());

			boolean loop = false;
			if (!standardLoopCharacteristics.isTestBefore()) {
				String loopCondition = standardLoopCharacteristics.getLoopCondition();

				ScriptEngine engine = serviceManager.getScriptEngine();
				serviceManager.getProcessService().setProcessDataVariables(engine, processInstanceId, activity);
				setActivityDataVariables(engine, activityInstanceId, activity);
				engine.put("loopCounter", loopCounter);
				engine.put("loopMaximum", loopMaximum);
				try {
					Object result = engine.eval(loopCondition);
					loop = (result instanceof Boolean) ? (Boolean) result : false;
				} catch (ScriptException e) {
					e.printStackTrace();
				}
			}

			// The row's stored counter is raised before the restart, because startActivity looks
			// rows up by the loop counter it is given.
			JdbcDao.getDao().updateActivityLoopCounter(activityInstanceId, ++loopCounter);

			// Example, test-after with loopMaximum 3 and a condition that stays true: runs with
			// counters 0, 1 and 2 complete. After the third, the counter becomes 3, and 3 < 3
			// fails, so the body runs three times.
			if (standardLoopCharacteristics.isTestBefore() || (loop && (loopCounter < loopMaximum))) {
				// Each iteration runs under the same outer instance, keyed by its loop counter.
				startActivity(processInstanceId, (Long) getActivityInstance(activityInstanceId).get("outer_instance_id"), loopCounter, activity);
				return true;
			}
		}
		return false;
	}

	/**
	 * The id given is the multi-instance outer instance. It is completed with loop counter 0 and
	 * its own outer instance, but only once as many inner instances exist as the stored
	 * cardinality and none of them is open. Example: cardinality 3 with states closed, closed,
	 * open keeps waiting.
	 */
	private void miActivity(Long processInstanceId, Long activityInstanceId, int loopCounter, FlowNode node) {
		int loopCardinality = JdbcDao.getDao().getActivityLoopCardinality(activityInstanceId);
		List<Map<String, Object>> innerInstanceList = getActivityInnerInstances(activityInstanceId);
		if (innerInstanceList.size() < loopCardinality) {
			return;
		}
		for (@SuppressWarnings("rawtypes")
		Iterator it = innerInstanceList.iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) it.next();
			if (((String) map.get("state")).startsWith("open")) {
				return;
			}
		}
		completeActivity(processInstanceId, (Long) getActivityInstance(activityInstanceId).get("outer_instance_id"), activityInstanceId, 0, node);
	}

	/**
	 * The first id is the parent of outerInstanceId. Its other open inner instances are searched
	 * for an open instance of activityId, skipping outerInstanceId itself. A null parent, as at
	 * top level, gives false. Example: task T inside a subprocess with inner runs A and B; when T
	 * completes in A while still open in B, this returns true.
	 */
	private boolean hasOtherActiveInnerInstance(Long activityInstanceId, String activityId, Long outerInstanceId) {
		if (activityInstanceId == null) {
			return false;
		}
		for (Iterator<?> i = getActivityInnerInstances(activityInstanceId).iterator(); i.hasNext();) {
			@SuppressWarnings("unchecked")
			Map<String, Object> innerInstance = (Map<String, Object>) i.next();
			if (!outerInstanceId.equals(innerInstance.get("id")) && ((String) innerInstance.get("state")).startsWith("open")) {
				for (Iterator<?> j = getActivityInnerInstances((Long) innerInstance.get("id")).iterator(); j.hasNext();) {
					@SuppressWarnings("unchecked")
					Map<String, Object> nestedInstance = (Map<String, Object>) j.next();
					if (activityId.equals(nestedInstance.get("activity_id")) && ((String) nestedInstance.get("state")).startsWith("open")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void startNextActivity(Long processInstanceId, Long outerInstanceId, FlowNode node) {
		SequenceFlow defaultSequenceFlow = null;
		// Only exclusive and inclusive gateways and activities can have a default flow; it is
		// skipped in the loop below and used only when no other flow was taken.
		if (node instanceof ExclusiveGateway) {
			ExclusiveGateway gateway = (ExclusiveGateway) node;
			defaultSequenceFlow = gateway.getDefaultSequenceFlow();
		} else if (node instanceof InclusiveGateway) {
			InclusiveGateway gateway = (InclusiveGateway) node;
			defaultSequenceFlow = gateway.getDefaultSequenceFlow();
		} else if (node instanceof Activity) {
			defaultSequenceFlow = ((Activity) node).getDefaultSequenceFlow();
		}

		boolean flow = false;
		for (Iterator<?> i = node.getOutgoingSequenceFlows().iterator(); i.hasNext();) {
			SequenceFlow sequenceFlow = (SequenceFlow) i.next();

			if (defaultSequenceFlow == sequenceFlow) {
				continue;
			}

			boolean proceed = false;
			// A parallel gateway takes every outgoing flow unconditionally. Other nodes take each
			// flow whose condition is empty or evaluates to true, and an exclusive gateway stops
			// at the first one taken.
			if (node instanceof ParallelGateway) {
				proceed = true;
			} else {
				String condition = sequenceFlow.getConditionExpression().toValue().trim();
				if (condition.isEmpty()) {
					proceed = true;
				} else {
					proceed = evaluateCondition(processInstanceId, sequenceFlow);
				}
			}

			if (proceed) {
				// Every successor starts with loop counter 0 under the same outer instance.
				// Example: exclusive gateway, flows a (x > 5) and b (x > 0), default c, with x =
				// 3: a fails, b starts, and c is skipped.
				startActivity(processInstanceId, outerInstanceId, 0, sequenceFlow.getTargetFlowNode());
				flow = true;
				if (node instanceof ExclusiveGateway) {
					break;
				}
			}
		}
		if (defaultSequenceFlow != null && !flow) {
			startActivity(processInstanceId, outerInstanceId, 0, defaultSequenceFlow.getTargetFlowNode());
		}
	}

	/**
	 * The condition sees only process data variables, not any activity's data.
	 */
	private boolean evaluateCondition(Long processInstanceId, SequenceFlow sequenceFlow) {
		String condition = sequenceFlow.getConditionExpression().toValue();
		if (condition == null || condition.trim().isEmpty()) {
			return true;
		}
		boolean proceed = false;
		ScriptEngine engine = serviceManager.getScriptEngine();
		serviceManager.getProcessService().setProcessDataVariables(engine, processInstanceId, sequenceFlow);
		try {
			// A script error is printed and the flow is not taken, as with a result that is not true.
			proceed = Boolean.TRUE.equals(engine.eval(condition));
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		return proceed;
	}

	/**
	 * Creates the row and then its data rows. A subprocess gets its properties and data objects as
	 * process instance data with outer instance 0 and loop counter 0. Other nodes get activity
	 * data rows under the new instance and its loop counter.
	 */
	private Long createActivityInstance(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter, String state) {
		Long activityInstanceId = JdbcDao.getDao().createActivityInstance(processInstanceId, outerInstanceId, node, loopCounter, state);

		if (node instanceof SubProcess) {
			List<XMLElement> propertyList = ((SubProcess) node).getPropertyList();
			propertyList.addAll(((SubProcess) node).getDataObjects());
			for (XMLElement property : propertyList) {
				JdbcDao.getDao().createProcessInstanceData(processInstanceId, 0L, 0, (ItemAwareElement) property);
			}
		} else {
			List<XMLElement> list = new ArrayList<XMLElement>();
			if (node instanceof Activity) {
				Activity activity = (Activity) node;
				LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
				if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
					MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) loopCharacteristics;
					// A multi-instance outer Task gets only its loop data output and loop data
					// input rows. Inner runs get properties and every data input and output except
					// those two. A non-multi-instance activity gets properties and all data inputs
					// and outputs.
					if (loopCounter == 0) {
						if (activity instanceof Task) {
							list.add(mi.getLoopDataOutput());
							list.add(mi.getLoopDataInput());
						}
					} else if (loopCounter > 0) {
						list.addAll(activity.getPropertyList());

						List<DataOutput> dataOutputList = activity.getDataOutputs();
						for (Iterator<DataOutput> it = dataOutputList.iterator(); it.hasNext();) {
							XMLElement dataOutput = it.next();
							if (dataOutput == mi.getLoopDataOutput())
								continue;
							list.add(dataOutput);
						}
						List<DataInput> dataInputList = activity.getDataInputs();
						for (Iterator<DataInput> it = dataInputList.iterator(); it.hasNext();) {
							XMLElement dataInput = it.next();
							if (dataInput == mi.getLoopDataInput())
								continue;
							list.add(dataInput);
						}
					}
				} else {
					list.addAll(activity.getPropertyList());
					list.addAll(activity.getDataInOuts());
				}
			} else if (node instanceof CatchEvent) {
				list.addAll(((CatchEvent) node).getPropertyList());
				list.addAll(((CatchEvent) node).getDataOutputList());
			} else if (node instanceof ThrowEvent) {
				list.addAll(((ThrowEvent) node).getPropertyList());
				list.addAll(((ThrowEvent) node).getDataInputList());
			}
			for (XMLElement property : list) {
				// Null entries, such as an unset loop data input or output, are skipped.
				if (property == null) {
					continue;
				}
				JdbcDao.getDao().createActivityInstanceData(processInstanceId, activityInstanceId, loopCounter, (ItemAwareElement) property);
			}
		}

		return activityInstanceId;
	}

	public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId, Map<String, XMLElement> dataMap) {
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, dataMap);
	}

	public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId, int loopCounter, FlowNode node) { 
		return JdbcDao.getDao().getActivityInstanceData(processInstanceId, loopCounter, BPMNModelUtils.getDataMap(node), node);
	}

	public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId, FlowNode node) {
		// Same as the previous overload, but passes null instead of a loop counter.
		return JdbcDao.getDao().getActivityInstanceData(processInstanceId, null, BPMNModelUtils.getDataMap(node), node);
	}

	public Object getActivityInstanceData(Long activityInstanceId, int loopCounter, String dataId, boolean isComplex, boolean isBytes) {
		// Reads one data item of an instance for a given loop counter; input associations use it
		// to read an inner run's item from its outer instance.
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, loopCounter, dataId, isComplex, isBytes);
	}

	public Object getActivityInstanceData(Long activityInstanceId, String dataId, boolean isComplex, boolean isBytes) {
		// The flags choose between simple and complex data and between a byte value and another
		// form; call sites cast the result to match.
		return JdbcDao.getDao().getActivityInstanceData(activityInstanceId, null, dataId, isComplex, isBytes);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getActivityInnerInstancesData(Long activityInstanceId, String dataId, boolean isComplex, boolean isBytes) {
		// Returns one data item from each inner instance; the outer multi-instance run builds its
		// loop data output collection from the list.
		return JdbcDao.getDao().getActivityInnerInstancesData(activityInstanceId, dataId, isComplex, isBytes);
	}

	public void updateActivityInstanceData(Long activityInstanceId, String dataId, Object value, boolean isComplex, boolean isBytesValue) {
		JdbcDao.getDao().updateActivityInstanceData(activityInstanceId, dataId, value, isComplex, isBytesValue);
	}

	/**
	 * The view tab is looked up by the process instance's "global_key" taken as a file path.
	 * Nothing happens when no such tab is open.
	 */
	private void highLightActiveActivity(Long processInstanceId, FlowNode node, boolean isActive) {
		Map<String, Object> processInstance = serviceManager.getProcessService().getProcessInstance(processInstanceId);
		FileTab fileTab = serviceManager.getApp().getFileTab(new File((String) processInstance.get("global_key")));
		if (fileTab != null) {
			((ProcessInstanceFileTab) fileTab).highLightActiveActivity(node.getId(), isActive);
		}
	}

	/**
	 * Only the state changes: no highlight, data copying or next activity follows.
	 */
	public void terminateActivity(Long activityInstanceId) {
		JdbcDao.getDao().changeActivityInstanceState(activityInstanceId, "closed.terminated");
	}

	public void deleteActivityInstance(Long activityInstanceId) {
		// Data rows are removed before the instance row they belong to.
		JdbcDao.getDao().deleteActivityInstanceData(activityInstanceId);
		JdbcDao.getDao().deleteActivityInstance(activityInstanceId);
	}
}
