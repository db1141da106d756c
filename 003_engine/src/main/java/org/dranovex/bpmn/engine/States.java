/*
 * String constants for instance states, named in a dotted hierarchy in which each child begins
 * with its parent's name. For example, open.running and open.notRunning.suspended both start with
 * open, and closed.completed starts with closed.
 */
package org.dranovex.bpmn.engine;

/**
 * Process Instance state
 *
 */
public class States  {
	
	public final static String OPEN = "open";
	
	public final static String OPEN_RUNNING = "open.running";
	
	public final static String OPEN_NOT_RUNNING = "open.notRunning";
	
	public final static String OPEN_SUSPENDED = "open.suspended";
	
	public final static String OPEN_NOT_RUNNING_NOT_STARTED = "open.notRunning.notStarted";

	public final static String OPEN_NOT_RUNNING_SUSPENDED = "open.notRunning.suspended";
	
	public final static String CLOSED = "closed";
	
	public final static String CLOSED_COMPLETED = "closed.completed";

	public final static String CLOSED_TERMINATED = "closed.terminated";

	public final static String CLOSED_ABORTED = "closed.aborted";

}
