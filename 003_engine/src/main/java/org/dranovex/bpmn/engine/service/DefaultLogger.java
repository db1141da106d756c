/*
 * Default Logger that writes each lifecycle event as one line on standard output, giving the event
 * name, the element's toString text and the instance ids. LogService installs it when it is
 * constructed and whenever setLogger is given null.
 */
package org.dranovex.bpmn.engine.service;

import org.dranovex.bpmn.engine.Logger;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

public class DefaultLogger implements Logger {
	
	@Override
	public void logStartProcess(Long processInstanceId, BPMNProcess process) {
		// For instance id 42 this prints "Start Process: ", the process's toString text, then ",
		// process_instance_id: 42"; a null id prints as null because string concatenation accepts
		// it.
		System.out.println("Start Process: " + process + ", process_instance_id: " + processInstanceId);
	}

	@Override
	public void logCompleteProcess(Long processInstanceId, BPMNProcess process) {
		System.out.println("Complete Process: " + process + ", process_instance_id: " + processInstanceId);
	}

	@Override
	public void logStartSubProcess(Long subProcessInstanceId, SubProcess subProcess) {
		// The id printed here is whatever the caller passes; ProcessService.startSubProcess passes
		// the parent instance id in this slot.
		System.out.println("Start Sub-Process: " + subProcess + ", sub_process_instance_id: " + subProcessInstanceId);
	}

	@Override
	public void logCompleteSubProcess(Long subProcessInstanceId, SubProcess subProcess) {
		System.out.println("Complete Sub-Process: " + subProcess + ", sub_process_instance_id: " + subProcessInstanceId);
	}

	@Override
	public void logStartActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity) {
		System.out.println("Start Activity: " + activity + ", process_instance_id: " + processInstanceId
				+ ", activity_instance_id: " + activityInstanceId);
	}

	@Override
	public void logExecuteActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity) {
		System.out.println("Execute Activity: " + activity + ", process_instance_id: " + processInstanceId
				+ ", activity_instance_id: " + activityInstanceId);
	}

	@Override
	public void logCompleteActivity(Long processInstanceId, Long activityInstanceId, FlowNode activity) {
		System.out.println("Complete Activity: " + activity + ", process_instance_id: " + processInstanceId
				+ ", activity_instance_id: " + activityInstanceId);
	}
	
}
