package org.dranovex.graph.util;

import java.awt.Color;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Paths, settings and defaults shared by the BPMN diagram parts.
 */
public class Constants {

	/** The BPMN parts' own folder under the user's home; its parent always exists. */
	public static final String DRANOVEX_USER_HOME = System.getProperty("user.home") + File.separator + ".dranovex";

	public static final String DRANOVEX_ARTIFACTS_DIR = DRANOVEX_USER_HOME + File.separator + "artifacts";

	public static final String DRANOVEX_FRAGMENTS_DIR = DRANOVEX_USER_HOME + File.separator + "fragments";

	public static final String DRANOVEX_CONF_FILE = DRANOVEX_USER_HOME + File.separator + "bpmn.properties";

	/** Replaced by the activator with the loaded configuration file. */
	public static Properties SETTINGS = new Properties();

	/** The recent colours, most recent first. */
	public static List<Color> LAST_FILLCOLOR = new ArrayList<Color>();

	/** The default colours offered when fewer than twelve recent colours are stored. */
	public static Color[] COLORS = { new Color(0xFFFFFF), new Color(0xFFFFCC), new Color(0xFFE0B2),
			new Color(0xFFCDD2), new Color(0xF8BBD0), new Color(0xE1BEE7), new Color(0xC5CAE9),
			new Color(0xBBDEFB), new Color(0xB2EBF2), new Color(0xC8E6C9), new Color(0xDCEDC8),
			new Color(0xF0F4C3), new Color(0xD7CCC8), new Color(0xE0E0E0) };

	/** The margin on each side of a pool or lane on the page. */
	public static int SWIMLANE_START_POINT = 20;

	/** The page format new diagrams start with (landscape A4 until set otherwise). */
	public static PageFormat PAGE_FORMAT = new PageFormat();

	static {
		Paper paper = new Paper();
		paper.setSize(595, 842);
		paper.setImageableArea(36, 36, 523, 770);
		PAGE_FORMAT.setPaper(paper);
		PAGE_FORMAT.setOrientation(PageFormat.LANDSCAPE);
	}
}
