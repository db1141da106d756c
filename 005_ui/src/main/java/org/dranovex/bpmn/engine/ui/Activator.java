/*
 * Starts and stops the engine module in the host application. On start it registers a locale
 * bundle and builds the "Engine" dock layout. It then opens OSGi trackers that feed Logger and
 * WSEndPoint services into the engine singleton, hands the engine its database connection, change
 * support and web service port, and starts the engine last. Stop stops the engine first, then
 * closes the trackers and drops the built-in perspective.
 */
package org.dranovex.bpmn.engine.ui;

import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CDockablePerspective;
import bibliothek.gui.dock.common.perspective.CGridPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CWorkingPerspective;
import bibliothek.gui.dock.common.perspective.SingleCDockablePerspective;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ModuleActivator;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.Logger;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.service.ws.WSEndPoint;

public class Activator extends ModuleActivator {
    
    /**
     * Key used both to store the layout with the dock controller and to register and remove the
     * built-in perspective.
     */
    public static final String PERSPECTIVE = "Engine";
    
    private ServiceTracker<Logger, Logger> loggerTracker = null;
    private ServiceTracker<WSEndPoint,WSEndPoint> endPointTracker = null;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        // add the resource map to the resources
        ResourceMap.add("org.dranovex.bpmn.engine.ui.resources.locale", getClass().getClassLoader());

        CControlPerspective perspectives = ASAF.getDockController().getPerspectives();
        
        CPerspective enginePerspective = createEnginePerspective(perspectives);

        // A perspective already stored under this name, such as one the user rearranged, is kept.
        // The freshly built layout is stored only when none exists, but it is always registered as
        // the built-in one.
        if (perspectives.getPerspective(PERSPECTIVE) == null)
            perspectives.setPerspective(PERSPECTIVE, enginePerspective);
        
        ASAF.addBuiltinPerspective(PERSPECTIVE, enginePerspective);
        
        loggerTracker = new LoggerServiceTracker(context);
        loggerTracker.open();
        
        endPointTracker = new EndPointServiceTracker(context,BPMEngine.getEngine().getEndPointManager());
        endPointTracker.open();
        
        JdbcDao.getDao().setConnection(ASAF.getDBConnection());

        BPMEngine.getEngine().setChangeSupport(ASAF.getChangeSupport());
        
        // Read as a string setting, falling back to "1129" when webservicePort is not set.
        String port = ASAF.getSetting("webservicePort", "1129");
        BPMEngine.getEngine().setWebservicePort(port);

        BPMEngine.getEngine().start();

    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        BPMEngine.getEngine().stop();
        // Integer.getInteger yields -1 when the system property is missing or not a number. For
        // modes 0, 3 and 6, stop returns right after the engine stops, leaving both trackers open
        // and the perspective registered.
        final int mode = Integer.getInteger("asaf.shutdown.mode", -1);
        if (mode == 0 || mode == 6 || mode == 3) {
            return;
        }
        loggerTracker.close();
        endPointTracker.close();
        ASAF.removeBuiltinPerspective(PERSPECTIVE);
    }
    
    /**
     * Lays the dockables out on an 8-unit-wide grid in the center area: a left column at x 0 to 2,
     * the work area and bottom panels at x 2 to 6, and a right column at x 6 to 8. Entries given
     * the same rectangle, such as module and worklist at (0,2,2,2), share one cell as a stack.
     */
    private CPerspective createEnginePerspective(CControlPerspective perspectives) {
		CPerspective enginePerspective = perspectives.createEmptyPerspective();
		CGridPerspective center = enginePerspective.getContentArea().getCenter();
		center.gridAdd( 0, 0, 2, 2, new CDockablePerspective[]{new SingleCDockablePerspective("modules")});
		center.gridAdd( 0, 2, 2, 2, new CDockablePerspective[]{new SingleCDockablePerspective("module")});
		center.gridAdd( 0, 2, 2, 2, new CDockablePerspective[]{new SingleCDockablePerspective("worklist")});
		CWorkingPerspective work = (CWorkingPerspective) enginePerspective.getStation("work");
		center.gridAdd( 2, 0, 4, 3, new CDockablePerspective[]{work});
		center.gridAdd(2, 3, 4, 1, new CDockablePerspective[]{new SingleCDockablePerspective("processInstances")});
		center.gridAdd(2, 3, 4, 1, new CDockablePerspective[]{new SingleCDockablePerspective("wsTest")});
		center.gridAdd(2, 3, 4, 1, new CDockablePerspective[]{new SingleCDockablePerspective("console")});
		center.gridAdd(6, 0, 2, 2, new CDockablePerspective[]{new SingleCDockablePerspective("bpmnRepo")});
		center.gridAdd( 6, 2, 2, 2, new CDockablePerspective[]{new SingleCDockablePerspective("processData")});
		enginePerspective.storeLocations();
		enginePerspective.shrink();
        
        return enginePerspective;
    }
    
}
