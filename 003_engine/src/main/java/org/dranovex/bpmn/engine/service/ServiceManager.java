/*
 * Builds one instance of each engine service and hands every service this manager, so services
 * reach each other and the engine through its getters. The manager passes itself to each
 * constructor before the later services exist, so a service constructor that called a getter for a
 * service created after it would get null. WorklistService and EndPointService only store the
 * manager. The log service is created first, and the admin service last.
 */
package org.dranovex.bpmn.engine.service;

import javax.script.ScriptEngine;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.service.ws.EndPointService;

public class ServiceManager {

    private BPMEngine engine;

    private RepositoryService repositoryService;
    private ProcessService processService;
    private ActivityService activityService;
    private WorklistService worklistService;
    private PerformerService performerService;
    private ApplicationService applicationService;
    private EndPointService endPointService;
    private AdminService adminService;
    private LogService logService;

    public ServiceManager(BPMEngine engine) {
        this.engine = engine;
        logService = new LogService(this);

        repositoryService = new RepositoryService(this);
        processService = new ProcessService(this);
        activityService = new ActivityService(this);
        worklistService = new WorklistService(this);

        performerService = new PerformerService(this);
        applicationService = new ApplicationService(this);
        endPointService = new EndPointService(this);

        adminService = new AdminService(this);
    }

    public BPMEngine getEngine() {
        return engine;
    }

    /**
     * Delegates to the engine on each call rather than caching the script engine here.
     */
    public ScriptEngine getScriptEngine() {
        return engine.getScriptEngine();
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ProcessService getProcessService() {
        return processService;
    }

    public ActivityService getActivityService() {
        return activityService;
    }

    public WorklistService getWorklistService() {
        return worklistService;
    }

    public PerformerService getPerformerService() {
        return performerService;
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    public EndPointService getEndPointService() {
        return endPointService;
    }

    public AdminService getAdminService() {
        return adminService;
    }

    public LogService getLogService() {
        return logService;
    }
}
