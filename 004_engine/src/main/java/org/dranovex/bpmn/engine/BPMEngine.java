package org.dranovex.bpmn.engine;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.dranovex.asaf.core.App;
import org.dranovex.bpmn.engine.service.ActivityService;
import org.dranovex.bpmn.engine.service.AdminService;
import org.dranovex.bpmn.engine.service.ProcessService;
import org.dranovex.bpmn.engine.service.RepositoryService;
import org.dranovex.bpmn.engine.service.ServiceManager;
import org.dranovex.bpmn.engine.service.WorklistService;

/**
 * Lazily created singleton that holds the service manager, the script engine manager and the
 * Quartz scheduler.
 */
public class BPMEngine {
	
	private static BPMEngine engine;
	
	private App app;
	private ServiceManager serviceManager;
	private ScriptEngineManager scriptEngineManager;

	private Scheduler scheduler = null;
	private boolean stopped = false;
	
	public BPMEngine(App app, ServiceManager serviceManager) {
		this.app = app;
		this.serviceManager = serviceManager;
		this.serviceManager.setEngine(this);
		scriptEngineManager = new ScriptEngineManager();
	}
	
	/**
	 * Not synchronized. Only the first caller's app is kept; later arguments are ignored until
	 * stop() clears the instance.
	 */
	public static BPMEngine getEngine(App app) {
		if (engine == null) {
			engine = new BPMEngine(app, new ServiceManager());
		}
		return engine;
	}
	
	/**
	 * The scheduler starts on its own thread so start() returns at once. A SchedulerException is
	 * printed and leaves the scheduler null.
	 */
	public void start() {
		new Thread("Start BPMN Engine") {
			public void run() {
				try {
					startJobScheduler();
				} catch (SchedulerException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private synchronized void startJobScheduler() throws SchedulerException {
		// A stop that came first leaves the scheduler unstarted.
		if (stopped) {
			return;
		}
		scheduler = StdSchedulerFactory.getDefaultScheduler();
		// start the scheduler
		scheduler.start();
	}
	
	public void stop() {
		// The singleton is cleared first, so the next getEngine builds a fresh engine while this
		// instance shuts down asynchronously.
		BPMEngine.engine = null;
		// shutdown the scheduler
		new Thread("Stop BPMN Engine") {
			public void run() {
				try {
					shutdownJobScheduler();
				} catch (SchedulerException e) {
				}
			}
		}.start();
	}
	
	private synchronized void shutdownJobScheduler() throws SchedulerException {
		// The scheduler is null if start() never ran or its thread has not yet assigned it; the
		// flag keeps that thread from starting one afterwards.
		stopped = true;
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}
	
	public App getApp() {
		return app;
	}
	
	/**
	 * A new script engine is returned on each call. On Nashorn the Mozilla compatibility script is
	 * loaded so Rhino-style scripts run; if loading fails, the error is printed and the engine is
	 * still returned.
	 */
	public ScriptEngine getScriptEngine() {
		ScriptEngine scriptEngine = scriptEngineManager.getEngineByName("js");
		if (scriptEngine.getFactory().getNames().contains("nashorn")) {
			try {
				scriptEngine.eval("load('nashorn:mozilla_compat.js');");
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}
		return scriptEngine;
	}
	
	public ServiceManager getServiceManager() {
		return serviceManager;
	}
	
	public RepositoryService getRepositoryService() {
		return serviceManager.getRepositoryService();
	}

	public ProcessService getProcessService() {
		return serviceManager.getProcessService();
	}
	
	public ActivityService getActivityService() {
		return serviceManager.getActivityService();
	}
	
	public WorklistService getWorklistService() {
		return serviceManager.getWorklistService();
	}

	public AdminService getAdminService() {
		return serviceManager.getAdminService();
	}
	
}
