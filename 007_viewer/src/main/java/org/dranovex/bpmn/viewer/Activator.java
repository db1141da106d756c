/*
 * Registers the BPMN viewer with the host application when the OSGi bundle starts and undoes that
 * registration when it stops. On start it maps the "bpmn" extension and the BPMN 2.0 model
 * namespace to BPMNFileTab, creates the user directories, loads the settings file into the shared
 * SETTINGS properties, rebuilds the recent fill color list, and then publishes BPMNViewerActions.
 * On stop it writes the color list back into SETTINGS and saves the file, so stop relies on start
 * having set SETTINGS.
 */
package org.dranovex.bpmn.viewer;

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

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.Constants;
import org.dranovex.asaf.FileAssociations;
import org.dranovex.asaf.ModuleActivator;
import org.dranovex.asaf.StaticActionMap;
import org.dranovex.asaf.StaticActions;
import org.dranovex.asaf.Utils;

/**
 * The BPMN Viewer activator.
 * 
 */
public class Activator extends ModuleActivator {

	private StaticActions actions;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// An editor that another module has already registered for "bpmn" is kept, but the style,
		// icon and namespace mapping below are set in either case.
		if (FileAssociations.getEditor("bpmn") == null) {
			FileAssociations.addEditor("bpmn", BPMNFileTab.class);
		}
		FileAssociations.addEditorStyle("bpmn", "text/xml");
		FileAssociations.addEditorIcon("bpmn", Constants.FILE_ICON_XML);
		FileAssociations.addXMLType("http://www.omg.org/spec/BPMN/20100524/MODEL", "bpmn");
		initialize();
		App app = (App) Utils.getService(context, App.class);
		// The instance is kept in a field so that stop can remove the same object from
		// StaticActionMap.
		actions = new BPMNViewerActions(app, rb);
		StaticActionMap.addActions(actions);
	}

	protected void initialize() {
		// mkdir creates only the last path segment, and any failure is ignored, which leaves the
		// directory absent.
		File dir = new File(org.dranovex.graph.util.Constants.DRANOVEX_USER_HOME);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
			}
		}
		dir = new File(org.dranovex.graph.util.Constants.DRANOVEX_ARTIFACTS_DIR);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
			}
		}
		dir = new File(org.dranovex.graph.util.Constants.DRANOVEX_FRAGMENTS_DIR);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
			}
		}

		org.dranovex.graph.util.Constants.SETTINGS = loadConfigureFile();
		// A missing key gives 25, but a non-numeric value throws NumberFormatException out of
		// start.
		mxConstants.DEFAULT_STARTSIZE = Integer.parseInt(org.dranovex.graph.util.Constants.SETTINGS.getProperty("style_swimlane_title_size", "25"));
		// The list is cleared first so that restarting the bundle does not append to the previous
		// list.
		org.dranovex.graph.util.Constants.LAST_FILLCOLOR.clear();
		List<String> colorList = Arrays.asList(org.dranovex.graph.util.Constants.SETTINGS.getProperty("lastFillColor", "").split(","));
		// The code aims for 12 entries: saved colors first, then defaults. For example, "c1,c2,"
		// splits into 2 colors (split drops the trailing empty piece), leaving 10 slots that are
		// filled with COLORS[0..9]. If more than 12 colors are saved, all of them are kept and no
		// defaults are added.
		int numColors = 12;
		for (String color : colorList) {
			if (color.length() < 1)
				continue;
			numColors -= 1;
			org.dranovex.graph.util.Constants.LAST_FILLCOLOR.add(mxUtils.parseColor(color));
		}
		// fill the remaining slots with the default colors
		int i = 0;
		while (numColors > 0) {
			numColors -= 1;
			org.dranovex.graph.util.Constants.LAST_FILLCOLOR.add(org.dranovex.graph.util.Constants.COLORS[i++]);
		}
		BPMNEditorUtils.setDefaultPageFormat();
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Only the viewer's own registration is removed: an editor of another module keeps "bpmn"
		// and the XML namespace mapping.
		if (FileAssociations.getEditor("bpmn") == BPMNFileTab.class) {
			FileAssociations.removeEditor("bpmn");
			FileAssociations.removeXMLType("http://www.omg.org/spec/BPMN/20100524/MODEL");
		}
		// Each color gets a trailing comma, so two colors give "c1,c2,", and the empty last piece
		// is skipped again on load.
		String colors = "";
		for (Color color : org.dranovex.graph.util.Constants.LAST_FILLCOLOR) {
			colors += mxUtils.hexString(color) + ",";
		}
		org.dranovex.graph.util.Constants.SETTINGS.setProperty("lastFillColor", colors);
		// Overwrites the whole settings file with every key in SETTINGS, including showWarning as
		// changed by the actions.
		saveConfigureFile();

		StaticActionMap.removeActions(actions);
	}

	/**
	 * Returns an empty Properties when the file is absent, so later getProperty calls fall back to
	 * their defaults. On a read error the stack trace is printed and whatever was already read is
	 * kept.
	 */
	private Properties loadConfigureFile() {
		File file = new File(org.dranovex.graph.util.Constants.DRANOVEX_CONF_FILE);
		Properties configures = new Properties();
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				configures.load(fis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return configures;
	}

	/**
	 * Errors are printed and swallowed, so stop still goes on to remove the actions.
	 */
	private void saveConfigureFile() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(org.dranovex.graph.util.Constants.DRANOVEX_CONF_FILE));
			org.dranovex.graph.util.Constants.SETTINGS.store(fos, "Dranovex BPMN Editor Configuration");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
