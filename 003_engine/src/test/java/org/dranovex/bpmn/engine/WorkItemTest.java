/*
 * Starts review definitions whose user task waits as a work item for its performer, then completes
 * the item or terminates and deletes the instance and checks item, activity and data state.
 * startReview loads the repository record once and starts a new instance on each call, so each
 * test gets its own. workItem asserts that the instance has exactly one item before and after
 * every change.
 */
package org.dranovex.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A user task waits as a work item of its performer until it is completed; an instance can be
 * terminated and then deleted with its data.
 */
public class WorkItemTest extends EngineTestSupport {

    /**
     * Loaded on the first call to startReview and shared by every later call.
     */
    private static Map<String, Object> record;

    private static Long startReview() throws Exception {
        if (record == null) {
            record = repositoryRecord("review.bpmn", "reviewDefs");
        }
        return startOne(record);
    }

    private static Map<String, Object> workItem(Long pid) {
        List<Map<String, Object>> items = engine.getWorklistService().getWorkItem(pid);
        // The same single item is still returned after completion or termination, with only its
        // state changed.
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void userTaskBecomesWorkItemAndCompletingItMovesOn() throws Exception {
        Long pid = startReview();
        Map<String, Object> item = workItem(pid);
        assertEquals("ann", item.get("owner"));
        assertEquals("Ann Lee", item.get("ownerName"));
        assertEquals("open.running", item.get("state"));
        // The full work list must hold an entry equal to this item.
        assertTrue(engine.getWorklistService().getWorkList().contains(item));
        assertEquals("open.running", state(pid));

        // what the work item dialog does on OK: store the entered data, complete item and activity
        Long aid = (Long) item.get("activity_instance_id");
        engine.getActivityService().updateActivityInstanceData(aid, "approveOk", "yes", false, false);
        complete(pid, item);

        assertEquals("closed.completed", workItem(pid).get("state"));
        // The value stored as approveOk on the activity reaches the process as decision.
        assertEquals("yes", text(pid, "decision"));
        assertEquals("closed.completed", state(pid));
    }

    @Test
    public void terminateThenDeleteRemovesTheInstanceAndItsData() throws Exception {
        Long pid = startReview();
        engine.getProcessService().terminateProcess(pid);
        assertEquals("closed.terminated", state(pid));
        // Terminating the instance also closes its open work item as terminated.
        assertEquals("closed.terminated", workItem(pid).get("state"));
        assertTrue(engine.getActivityService().getActiveActivityInstances(pid).isEmpty());

        engine.getProcessService().deleteProcessInstance(pid);
        assertTrue(engine.getProcessService().getProcessInstance(pid).isEmpty());
        assertTrue(engine.getWorklistService().getWorkItem(pid).isEmpty());
        assertTrue(engine.getActivityService().getActivityInstances(pid).isEmpty());
        // Deleting the instance must also remove its process and activity data rows, checked
        // straight in the tables.
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?", pid));
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_ACTIVITY_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?", pid));
    }
}
