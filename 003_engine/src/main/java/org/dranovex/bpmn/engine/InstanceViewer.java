/*
 * Callback through which the engine pushes process instance records and activity highlight changes
 * to a view registered for one global key.
 */
package org.dranovex.bpmn.engine;

import java.util.List;
import java.util.Map;

public interface InstanceViewer {
	
	public void setProcessInstance(Map<String, Object> procInst);

	public void highLightActiveActivities(List<String> activityDefIds);

	public void highLightActiveActivity(String activityDefId, boolean active);

	public void clearHighLights(Map<String, Object> procInst);
	
}
