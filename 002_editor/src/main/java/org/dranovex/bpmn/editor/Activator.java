/*
 * Bundle activator for the BPMN editor module: on start it registers locale resources, .bpmn file
 * handling, an XML language support, a docking perspective, the editor actions and a panel
 * tracker, and on stop it saves settings and undoes those registrations. start calls initialize,
 * which creates the user directories and loads the properties file into Constants.SETTINGS. stop
 * writes the recent fill colours back into those settings and saves them to the same file. When
 * the current date is after the expiry date, a background thread warns the user and then opens the
 * about action.
 */
package org.dranovex.bpmn.editor;

import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CDockablePerspective;
import bibliothek.gui.dock.common.perspective.CGridPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CWorkingPerspective;
import bibliothek.gui.dock.common.perspective.SingleCDockablePerspective;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.ui.rsyntaxtextarea.RSTA;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.FileAssociations;
import org.dranovex.asaf.Icons;
import org.dranovex.asaf.ModuleActivator;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.StaticActionMap;
import org.dranovex.asaf.StaticActions;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelServiceTracker;
import org.dranovex.bpmn.editor.actions.AboutDranovexAction;
import org.dranovex.bpmn.editor.actions.BPMNEditorActions;
import org.dranovex.bpmn.editor.utils.BPMNEditorUtils;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.graph.util.Constants;

public class Activator extends ModuleActivator {

	public static final String PERSPECTIVE = "Dranovex";
	/**
	 * Message shown by the warning dialog that the expiry thread in start opens.
	 */
	public static String EXPIRE_HTML = "<html>Your license has expired. Please contact us at <a>sales@vendor.example</a> for purchasing or renewing this software</html>";

	private StaticActions actions;
	/**
	 * Created and opened at the end of start, and closed in stop unless the shutdown mode returns
	 * early.
	 */
	private ServiceTracker<Panel, Panel> panelTracker = null;

	public void start(BundleContext ctx) throws Exception {
		super.start(ctx);

		// Registered first so that later ResourceMap lookups, including the about dialog's title
		// and text, can find this bundle's locale strings.
		ResourceMap.add("org.dranovex.bpmn.editor.resources.locale", getClass().getClassLoader());

		// Shows warning dialog if date expired
		if (AboutDranovexAction.CURRENT_DATE.after(AboutDranovexAction.EXPIRE_DATE)) {
			// Runs on its own thread so start can return at once. After a 5 second pause it shows
			// the warning and then fires the aboutDranovex action with a null event. An interrupt
			// only cuts the pause short; the dialog is still shown.
			new Thread(new Runnable() {

				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					JOptionPane.showMessageDialog(null, EXPIRE_HTML, "Dranovex BPMN Editor Desktop Edition",
							JOptionPane.WARNING_MESSAGE);

					ASAF.getAction("aboutDranovex").actionPerformed(null);
				}

			}).start();
		}

		// Files ending in bpmn open in BPMNFileTab with XML text styling and the XML icon. XML
		// documents in the BPMN model namespace map to the same bpmn type.
		FileAssociations.addEditor("bpmn", BPMNFileTab.class);
		FileAssociations.addEditorStyle("bpmn", "text/xml");
		FileAssociations.addEditorIcon("bpmn", Icons.FILE_ICON_XML);

		FileAssociations.addXMLType("http://www.omg.org/spec/BPMN/20100524/MODEL", "bpmn");

		RSTA.setClassLoader(getClass().getClassLoader());

		LanguageSupportFactory.get().addLanguageSupport("text/javascript",
				"org.dranovex.bpmn.editor.panels.ls.XMLLanguageSupport");

		// A perspective already stored under PERSPECTIVE is kept, so a saved layout is not
		// overwritten; the freshly built one is still registered as the built-in version.
		CControlPerspective perspectives = ASAF.getDockController().getPerspectives();
		CPerspective perspective = this.createDranovexPerspective(perspectives);
		if (perspectives.getPerspective(PERSPECTIVE) == null)
			perspectives.setPerspective(PERSPECTIVE, perspective);
		ASAF.addBuiltinPerspective(PERSPECTIVE, perspective);

		// initialize runs before the editor actions are created and added to the action map.
		this.initialize();
		actions = new BPMNEditorActions();
		StaticActionMap.addActions(actions);

		panelTracker = new PanelServiceTracker(ctx);
		panelTracker.open();
	}

	private void initialize() {
		// Each of the three directories is created only if missing, in this order; mkdir creates
		// just the last path element, so its parent must already exist.
		File file = new File(Constants.DRANOVEX_USER_HOME);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception ex) {
			}
		}

		file = new File(Constants.DRANOVEX_ARTIFACTS_DIR);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception ex) {
			}
		}

		file = new File(Constants.DRANOVEX_FRAGMENTS_DIR);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception ex) {
			}
		}

		// Constants.SETTINGS is replaced on every start. A missing file yields empty properties,
		// so every lookup falls back to its default, e.g. a swimlane title size of 25.
		Constants.SETTINGS = loadConfigureFile();
		mxConstants.DEFAULT_STARTSIZE = Integer
				.parseInt(Constants.SETTINGS.getProperty("style_swimlane_title_size", "25"));

		// Rebuilds the recent fill colours: saved colours first, then Constants.COLORS from index
		// 0 until 12 entries exist. Example: "#ff0000,,#00ff00" skips the empty piece, parses 2
		// colours and adds COLORS[0] to COLORS[9]. With more than 12 saved colours the counter
		// goes negative, all of them are kept and no defaults are added.
		Constants.LAST_FILLCOLOR.clear();
		List<String> colors = Arrays.asList(Constants.SETTINGS.getProperty("lastFillColor", "").split(","));
		int colorsToAdd = 12;
		int index = 0;
		for (String color : colors) {
			if (color.length() < 1)
				continue;
			colorsToAdd--;
			Constants.LAST_FILLCOLOR.add(mxUtils.parseColor(color));
		}
		while (colorsToAdd > 0) {
			colorsToAdd--;
			Constants.LAST_FILLCOLOR.add(Constants.COLORS[index++]);
		}

		BPMNEditorUtils.setDefaultPageFormat();
	}

	/**
	 * Returns empty Properties when the file does not exist. A load error is printed rather than
	 * thrown, and the same Properties object is returned.
	 */
	private Properties loadConfigureFile() {
		File file = new File(Constants.DRANOVEX_CONF_FILE);
		Properties properties = new Properties();
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return properties;
	}

	/**
	 * Overwrites the configuration file with everything in Constants.SETTINGS under a fixed header
	 * line; write errors are printed, not thrown.
	 */
	private void saveConfigureFile() {
		File file = new File(Constants.DRANOVEX_CONF_FILE);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			Constants.SETTINGS.store(out, "Dranovex BPMN Editor Configuration");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void stop(BundleContext ctx) throws Exception {
		super.stop(ctx);

		// Joins the colours as hex strings, each followed by a comma, e.g. "a,b,". The trailing
		// comma is harmless because initialize skips empty pieces.
		String colors = "";
		for (Color color : Constants.LAST_FILLCOLOR) {
			colors = colors + mxUtils.hexString(color) + ",";
		}
		Constants.SETTINGS.setProperty("lastFillColor", colors);
		// Settings are saved before the shutdown-mode check, so they are written in every mode.
		this.saveConfigureFile();

		// Closing the database connection
		ASAF.closeDBConnection();

		// In these shutdown modes the bundle's registrations are left in place
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (shutdownMode == 0 || shutdownMode == 6 || shutdownMode == 3)
			return;

		panelTracker.close();

		ASAF.removeBuiltinPerspective(PERSPECTIVE);
		StaticActionMap.removeActions(actions);
		FileAssociations.removeEditor("bpmn");
		FileAssociations.removeXMLType("http://www.omg.org/spec/BPMN/20100524/MODEL");
	}

	/**
	 * Palette on the left (x 0, width 2), working area in the middle (x 2, width 7), and a right
	 * column at x 9. The outline sits on top. Repository, filesystem and navigator share one
	 * identical rectangle, which the grid combines into a single stack. Properties starts at y
	 * 2.6, right after that 1.6-high stack that begins at y 1. Palette and work area span height
	 * 4, while the right column adds up to 3.6.
	 */
	private CPerspective createDranovexPerspective(CControlPerspective perspectives) {
		CPerspective layout = perspectives.createEmptyPerspective();

		CGridPerspective grid = layout.getContentArea().getCenter();
		grid.gridAdd(0, 0, 2, 4, new CDockablePerspective[] { new SingleCDockablePerspective("palette") });
		grid.gridAdd(2, 0, 7, 4, new CDockablePerspective[] { (CWorkingPerspective) layout.getStation("work") });
		grid.gridAdd(9, 0, 2, 1, new CDockablePerspective[] { new SingleCDockablePerspective("outline") });
		grid.gridAdd(9, 1, 2, 1.6, new CDockablePerspective[] { new SingleCDockablePerspective("bpmnRepo") });
		grid.gridAdd(9, 1, 2, 1.6, new CDockablePerspective[] { new SingleCDockablePerspective("filesystem") });
		grid.gridAdd(9, 1, 2, 1.6, new CDockablePerspective[] { new SingleCDockablePerspective("navigator") });
		grid.gridAdd(9, 2.6, 2, 1, new CDockablePerspective[] { new SingleCDockablePerspective("properties") });

		// storeLocations records each dockable's location in the finished layout before shrink
		// runs.
		layout.storeLocations();
		layout.shrink();

		return layout;
	}

}
