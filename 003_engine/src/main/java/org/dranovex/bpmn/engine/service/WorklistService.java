/*
 * Creates and manages work items for user tasks. Creating an item binds the process and activity
 * data variables into the shared script engine. It then evaluates the task's performer expression,
 * stores the item through the DAO and notifies views with a "workItemChange" event. The other
 * methods are thin wrappers over the DAO: they query items by state, owner or process instance,
 * and close items by writing a state string.
 */
package org.dranovex.bpmn.engine.service;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;

public class WorklistService {

    private ServiceManager serviceManager;

    public WorklistService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * The data variables must be set on the script engine before eval, because the performer
     * expression may refer to them.
     */
    public void createWorkItem(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, int loopCounter, UserTask task) {
        String targetPerformer = "";
        ScriptEngine scriptEngine = serviceManager.getScriptEngine();
        serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, task);
        serviceManager.getActivityService().setActivityDataVariables(scriptEngine, activityInstanceId, task);
        try {
            // If the script returns null, targetPerformer stays the empty string.
            Object result = scriptEngine.eval(task.getPerformer());
            if (result != null) {
                targetPerformer = result.toString();
            }
        } catch (ScriptException e) {
            // When the performer is not a valid script, the text before the first ';' is used
            // literally: "clerk;manager" gives "clerk", and an empty performer gives "".
            String[] parts = task.getPerformer().split(";");
            if (parts.length > 0) {
                targetPerformer = parts[0];
            }
        }
        String candidates = task.getPotentialOwner();

        // The username is looked up from the resolved performer. The candidate list is the task's
        // potential-owner text, stored unchanged.
        JdbcDao.getDao().createWorkItem(processInstanceId, outerInstanceId, activityInstanceId, loopCounter, task.getId(), task.getName(),
                targetPerformer, serviceManager.getPerformerService().getUsername(targetPerformer), candidates);

        serviceManager.getEngine().fireViewEvent("workItemChange", null);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getWorkList() {
        // The casts pick the String overload; the null state and null owner come from the caller.
        return JdbcDao.getDao().getWorkList((String) null, (String) null);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getWorkList(String state, String owner) {
        return JdbcDao.getDao().getWorkList(state, owner);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getActiveWorkItem(Long processInstanceId) {
        // Only items in state "open" count as active. The overload below passes null as the state
        // instead.
        return JdbcDao.getDao().getWorkList(processInstanceId, "open");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getWorkItem(Long processInstanceId) {
        return JdbcDao.getDao().getWorkList(processInstanceId, null);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getWorkItemOwners() {
        return JdbcDao.getDao().getWorkItemOwners(null, null);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getWorkItemOwners(String state, String owner) {
        return JdbcDao.getDao().getWorkItemOwners(state, owner);
    }

    /**
     * Completion and termination differ only in the state string written: "closed.completed" or
     * "closed.terminated".
     */
    public void completeWorkItem(Long workItemId) {
        changeWorkItemState(workItemId, "closed.completed");
    }

    public void changeWorkItemState(Long workItemId, String state) {
        JdbcDao.getDao().changeWorkItemState(workItemId, state);
    }

    public void terminateWorkItem(Long workItemId) {
        changeWorkItemState(workItemId, "closed.terminated");
    }

    public void deleteWorkItem(Long workItemId) {
        JdbcDao.getDao().deleteWorkItem(workItemId);
    }
}
