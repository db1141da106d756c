/*
 * Receives engine lifecycle events: the start and completion of processes and sub-processes, and
 * the start, execution and completion of single flow nodes, each with the instance ids involved.
 * LogService holds one implementation, which is DefaultLogger unless another is set.
 */
package org.dranovex.bpmn.engine;

import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

public interface Logger {
	
	public void logStartProcess(Long processInstanceId, BPMNProcess process);
	
	public void logCompleteProcess(Long processInstanceId, BPMNProcess process);
	
	public void logStartSubProcess(Long subProcessInstanceId, SubProcess subProcess);
	
	public void logCompleteSubProcess(Long subProcessInstanceId, SubProcess subProcess);
	
	public void logStartActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity);
	
	public void logExecuteActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity);
	
	public void logCompleteActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity);
	
}
