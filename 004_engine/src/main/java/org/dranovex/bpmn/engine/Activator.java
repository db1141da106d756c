/*
 * Sets up the engine's docking layout in the host application when the bundle starts, then points
 * the persistence DAO at the application's database, loads the logging setup and starts the engine
 * singleton. start reuses a layout already stored under the perspective name and builds one only
 * when none exists. stop always stops the engine, and it removes the layout unless a shutdown mode
 * property says to keep it.
 */
package org.dranovex.bpmn.engine;

import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CDockablePerspective;
import bibliothek.gui.dock.common.perspective.CGridPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CWorkingPerspective;
import bibliothek.gui.dock.common.perspective.SingleCDockablePerspective;

import org.apache.log4j.xml.DOMConfigurator;
import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.ModuleActivator;
import org.dranovex.asaf.core.Utils;
import org.dranovex.bpmn.engine.persistence.JdbcDao;

public class Activator extends ModuleActivator {
	
	public static final String PERSPECTIVE = "Engine";

	public void start(BundleContext context) throws Exception {
		super.start(context);

		App app = (App) Utils.getService(context, App.class);
		// Without the App service nothing below runs, so neither the database connection nor the
		// engine is started.
		if (app != null) {
			CControlPerspective controlPerspective = app.getDockController()
					.getPerspectives();
			CPerspective engine = controlPerspective.getPerspective(PERSPECTIVE);
			if (engine == null) {
				engine = createEnginePerspective(controlPerspective);
				app.getPerspectiveMap().put(PERSPECTIVE, engine);
				controlPerspective.setPerspective(PERSPECTIVE, engine);
			} else {
				app.getPerspectiveMap().put(PERSPECTIVE, engine);
			}
			app.refreshState("perspective");
			JdbcDao.getDao().setConnection(App.getDBConnection());
			DOMConfigurator.configure(Activator.class.getResource("/org/dranovex/bpmn/engine/log4j.xml"));
			BPMEngine.getEngine(app).start();
		}
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		
		// This runs before the mode check, so the engine stops in every mode. getEngine returns
		// the running singleton, or creates one without an app if none exists, and stop clears the
		// singleton.
		BPMEngine.getEngine(null).stop();
		
		// Integer.getInteger yields -1 when the property is absent or not a number, and the layout
		// is then removed; only the values 0, 3 and 6 keep it.
		int mode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (mode == 0 || mode == 6 || mode == 3)
			return;

		App app = (App) Utils.getService(context, App.class);
		if (app != null) {
			app.getDockController().delete(PERSPECTIVE);
			app.getPerspectiveMap().remove(PERSPECTIVE);
			app.refreshState("perspective");
		}
	}
	
	/**
	 * Lays out a grid: at x 0, modules sits above module and worklist, which share one 2x2
	 * rectangle; the work station at x 2 spans 4x3; processInstances, wsTest and console share the
	 * 4x1 row below it; bpmnRepo and processData sit at x 6.
	 */
	private CPerspective createEnginePerspective(CControlPerspective controlPerspective) {
		controlPerspective.getPerspective(PERSPECTIVE);
		CPerspective perspective = controlPerspective.createEmptyPerspective();
		CGridPerspective grid = perspective.getContentArea().getCenter();
		CWorkingPerspective working = (CWorkingPerspective) perspective
				.getStation("work");

		grid.gridAdd(0, 0, 2, 2, new CDockablePerspective[] { new SingleCDockablePerspective(
				"modules") });
		grid.gridAdd(0, 2, 2, 2, new CDockablePerspective[] { new SingleCDockablePerspective(
				"module") });
		grid.gridAdd(0, 2, 2, 2, new CDockablePerspective[] { new SingleCDockablePerspective(
				"worklist") });
		grid.gridAdd(2, 0, 4, 3, new CDockablePerspective[] { working });
		grid.gridAdd(2, 3, 4, 1, new CDockablePerspective[] { new SingleCDockablePerspective(
				"processInstances") });
		grid.gridAdd(2, 3, 4, 1, new CDockablePerspective[] { new SingleCDockablePerspective(
				"wsTest") });
		grid.gridAdd(2, 3, 4, 1, new CDockablePerspective[] { new SingleCDockablePerspective(
				"console") });
		grid.gridAdd(6, 0, 2, 2, new CDockablePerspective[] { new SingleCDockablePerspective(
				"bpmnRepo") });
		grid.gridAdd(6, 2, 2, 2, new CDockablePerspective[] { new SingleCDockablePerspective(
				"processData") });
		
		perspective.storeLocations();
		perspective.shrink();

		return perspective;
	}

}
