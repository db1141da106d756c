/*
 * Drives the BPMN viewer inside the running framework: it writes a settings file, starts App
 * through its private init, starts the activator with a proxy BundleContext, and opens a copy of a
 * sample file through the File menu's open method. Every test shares that one static tab, runs
 * viewer actions by name through ASAF.getAction on the Swing thread, and then reads the model, the
 * view and the settings. Actions that open a modal dialog are run on their own thread while the
 * test finds the dialog and presses OK. Changes that one test makes to the model, the zoom or the
 * settings stay in place for the tests that follow.
 */
package org.dranovex.bpmn.viewer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

import com.mxgraph.model.mxCell;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.FileAssociations;
import org.dranovex.asaf.core.App;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.swing.Ruler;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.view.Graph;

/**
 * The viewer in the framework, started as the program starts it (App, then the activator).
 */
public class ViewerTest {

	private static App app;

	private static Activator activator = new Activator();

	private static BundleContext context;

	private static BPMNFileTab tab;

	@BeforeClass
	public static void start() throws Exception {
		// The settings are written before App starts so that startup reads them: two recent fill
		// colours and a swimlane title size of 30, both checked in
		// settingsAreReadAtStartAndWrittenAtStop.
		File conf = new File(Constants.DRANOVEX_CONF_FILE);
		conf.getParentFile().mkdirs();
		Properties settings = new Properties();
		settings.setProperty("lastFillColor", "#FF0000,#00FF00,");
		settings.setProperty("style_swimlane_title_size", "30");
		try (FileOutputStream out = new FileOutputStream(conf)) {
			settings.store(out, null);
		}
		app = new App();
		// init is private, so it is called through reflection, just as the program's own startup
		// would call it.
		Method init = App.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(app);
		// The proxy answers getService with the app and getServiceReference with another proxy
		// whose methods all return null; every other method returns null.
		context = (BundleContext) Proxy.newProxyInstance(ViewerTest.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, m, args) -> m.getName().equals("getService") ? app
						: m.getName().equals("getServiceReference") ? Proxy.newProxyInstance(
								ViewerTest.class.getClassLoader(), new Class<?>[] { org.osgi.framework.ServiceReference.class },
								(p, m2, a2) -> null) : null);
		activator.start(context);
		app.show();
		// File > Open
		File file = new File("target/order.bpmn");
		// The sample is copied under target, and REPLACE_EXISTING lets later runs overwrite the
		// copy left by an earlier run.
		Files.copy(new File("../bpmn-graph/src/test/resources/sample.bpmn").toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// open is package-private and static in FileActions, so it is reached through reflection
		// with a null receiver.
		Method open = Class.forName("org.dranovex.asaf.FileActions").getDeclaredMethod("open", File.class);
		open.setAccessible(true);
		open.invoke(null, file);
		// An empty invokeAndWait returns only after the events queued before it, such as showing
		// the new tab, have been processed.
		SwingUtilities.invokeAndWait(() -> {});
		tab = (BPMNFileTab) app.getSelectedFileTab();
	}

	@AfterClass
	public static void stop() throws Exception {
		activator.stop(context);
		app.stop(context);
	}

	@Test
	public void opensTheDiagramsWithTheViewersToolbar() throws Exception {
		// The sample has two diagrams, so the tab shows them as bottom tabs, and the first one is
		// selected.
		assertEquals(2, tab.getGraphComponents().size());
		GraphComponent gc = tab.getGraphComponent();
		assertEquals("diagram1", gc.getName());
		assertTrue(gc.isShowing());
		assertNotNull(gc.getGraph().getModel().getCell("t1"));
		// Rulers toggle on each click: the first click adds Ruler views as the row and column
		// headers, and the second click removes them.
		tab.getRulersBtn().doClick();
		assertTrue(gc.getColumnHeader().getView() instanceof Ruler);
		assertTrue(gc.getRowHeader().getView() instanceof Ruler);
		assertTrue(tab.getRulersBtn().isSelected());
		tab.getRulersBtn().doClick();
		assertNull(gc.getColumnHeader());
		assertFalse(tab.getRulersBtn().isSelected());
	}

	@Test
	public void stylesTheSelectedElements() throws Exception {
		Graph graph = tab.getGraphComponent().getGraph();
		mxCell task = (mxCell) graph.getModel().getCell("t1");
		graph.setSelectionCell(task);
		// Font style is a bit set: bold (1) plus italic (2) gives 3, and bold again clears its
		// bit, leaving 2.
		run("fontStyleBold");
		run("fontStyleItalic");
		assertEquals("3", style(task, mxConstants.STYLE_FONTSTYLE));
		run("fontStyleBold");
		assertEquals("2", style(task, mxConstants.STYLE_FONTSTYLE));
		for (String align : new String[] { "Left", "Center", "Right" }) {
			run("taskLabel" + align);
			assertEquals(align.toLowerCase(), style(task, mxConstants.STYLE_ALIGN));
		}
		run("labelWrap");
		assertEquals("wrap", style(task, mxConstants.STYLE_WHITE_SPACE));
		run("noLabelWrap");
		assertNull(style(task, mxConstants.STYLE_WHITE_SPACE));

		// Each colour action opens a chooser; answer picks blue, and the matching style key of the
		// selected task must then hold blue's hex string.
		String[][] colors = { { "fillColor", mxConstants.STYLE_FILLCOLOR }, { "stroke", mxConstants.STYLE_STROKECOLOR },
				{ "fontColor", mxConstants.STYLE_FONTCOLOR }, { "labelFill", mxConstants.STYLE_LABEL_BACKGROUNDCOLOR },
				{ "labelBorder", mxConstants.STYLE_LABEL_BORDERCOLOR }, { "gradient", mxConstants.STYLE_GRADIENTCOLOR } };
		for (String[] c : colors) {
			answer(c[0], Color.BLUE);
			assertEquals(mxUtils.hexString(Color.BLUE), style(task, c[1]));
		}
		// The picked blue moves to the front of the recent fill colours, the red read from the
		// settings comes next, and the list keeps 12 entries.
		assertEquals(Color.BLUE, Constants.LAST_FILLCOLOR.get(0));
		assertEquals(Color.RED, Constants.LAST_FILLCOLOR.get(1));
		assertEquals(12, Constants.LAST_FILLCOLOR.size());

		// The background is written to the diagram's element as a lower-case hex string and is
		// also applied to the viewport.
		answer("background", Color.GREEN);
		Element diagram = (Element) ((mxCell) graph.getDefaultParent()).getValue();
		assertEquals("#00ff00", diagram.getAttribute("background"));
		assertEquals(Color.GREEN, tab.getGraphComponent().getViewport().getBackground());
	}

	@Test
	public void zooms() throws Exception {
		GraphComponent gc = tab.getGraphComponent();
		run("zoomActual");
		// zoomActual resets the scale to 1; from 1, zoomIn multiplies it by the zoom factor and
		// zoomOut divides it.
		assertEquals(1, scale(gc), 0.001);
		run("zoomIn");
		assertEquals(gc.getZoomFactor(), scale(gc), 0.001);
		run("zoomActual");
		run("zoomOut");
		assertEquals(1 / gc.getZoomFactor(), scale(gc), 0.01);
		// Page size in pixels is the page format's size times the page scale times the page count,
		// rounded.
		double pageWidth = Math.round(gc.getPageFormat().getWidth() * gc.getPageScale() * gc.getHorizontalPageCount());
		double pageHeight = Math.round(gc.getPageFormat().getHeight() * gc.getPageScale() * gc.getVerticalPageCount());
		run("fitWidth");
		// The expected scale is the viewport width minus 8, divided by the page width, and rounded
		// down to a multiple of 0.05: a 0.83 ratio gives int(16.6) = 16, which is 0.80.
		assertEquals((int) ((gc.getViewport().getWidth() - 8) / pageWidth * 20) / 20.0, scale(gc), 0.001);
		run("fitHeight");
		assertEquals((int) ((gc.getViewport().getHeight() - 8) / pageHeight * 20) / 20.0, scale(gc), 0.001);
		run("fitPage");
		// fitPage takes the smaller of the width and height fits, so the whole page area stays
		// visible.
		assertEquals(Math.min((int) ((gc.getViewport().getWidth() - 8) / pageWidth * 20),
				(int) ((gc.getViewport().getHeight() - 8) / pageHeight * 20)) / 20.0, scale(gc), 0.001);
	}

	@Test
	public void pageSetupReachesEveryDiagram() throws Exception {
		// Giving the second diagram a different format first shows that page setup reaches the
		// diagram that is not selected as well.
		tab.getGraphComponents().get(1).setPageFormat(new PageFormat());
		// With a null colour, answer only presses OK on the page setup dialog.
		answer("pageSetup", null);
		PageFormat pf = tab.getGraphComponent().getGraph().getModel().getPageFormat();
		for (GraphComponent gc : tab.getGraphComponents()) {
			assertSame(pf, gc.getPageFormat());
			// Each component's maximum swimlane width is its page width in pixels, truncated to an
			// int, minus 40.
			assertEquals((int) (pf.getWidth() * gc.getPageScale() * gc.getHorizontalPageCount()) - 40, gc.getSwimlaneMaxWidth());
		}
		GraphComponent gc = tab.getGraphComponent();
		Object pool = gc.getGraph().getModel().getCell("pool1");
		// The pool is resized to that width, and the change marks the tab as modified.
		assertEquals(gc.getSwimlaneMaxWidth(), gc.getGraph().getModel().getGeometry(pool).getWidth(), 0.1);
		assertTrue(tab.isModified());
	}

	@Test
	public void togglesGridAndValidation() throws Exception {
		GraphComponent gc = tab.getGraphComponent();
		// With snapToGrid at 1, the grid action both shows the grid and enables snapping; with 0
		// it only shows the grid. The last run turns it off again.
		Constants.SETTINGS.setProperty("snapToGrid", "1");
		run("grid");
		assertTrue(gc.isGridVisible() && gc.getGraph().isGridEnabled() && tab.getGridBtn().isSelected());
		run("grid");
		assertFalse(gc.isGridVisible() || gc.getGraph().isGridEnabled() || tab.getGridBtn().isSelected());
		Constants.SETTINGS.setProperty("snapToGrid", "0");
		run("grid");
		assertTrue(gc.isGridVisible() && !gc.getGraph().isGridEnabled());
		run("grid");

		// Validation toggles the showWarning setting between "1" and "0" and adds or removes the
		// overlays on the cell that has no connections.
		Object orphan = gc.getGraph().getModel().getCell("orphan");
		run("validate");
		assertEquals("1", Constants.SETTINGS.getProperty("showWarning"));
		assertNotNull(gc.getCellOverlays(orphan));
		assertTrue(tab.getValidateBtn().isSelected());
		run("validate");
		assertEquals("0", Constants.SETTINGS.getProperty("showWarning"));
		assertNull(gc.getCellOverlays(orphan));
	}

	@Test
	public void settingsAreReadAtStartAndWrittenAtStop() throws Exception {
		// The bpmn extension is associated with BPMNFileTab as its editor.
		assertSame(BPMNFileTab.class, FileAssociations.getEditor("bpmn"));
		assertEquals(30, mxConstants.DEFAULT_STARTSIZE);
		assertEquals(12, Constants.LAST_FILLCOLOR.size());
		assertTrue(Constants.LAST_FILLCOLOR.contains(Color.RED) && Constants.LAST_FILLCOLOR.contains(Color.GREEN));
		// Blue goes in at the front and the 13th entry is removed, so the list is back to 12
		// entries.
		Constants.LAST_FILLCOLOR.add(0, Color.BLUE);
		Constants.LAST_FILLCOLOR.remove(12);
		// Stopping the activator writes the settings file; the finally block restarts it so the
		// later tests still run against a started activator.
		activator.stop(context);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(Constants.DRANOVEX_CONF_FILE)) {
			saved.load(in);
		} finally {
			activator.start(context);
		}
		// The file stores colours as upper-case hex strings, with blue first.
		assertTrue(saved.getProperty("lastFillColor").startsWith("#0000FF,"));
		assertEquals(Color.BLUE, Constants.LAST_FILLCOLOR.get(0));
		assertEquals(12, Constants.LAST_FILLCOLOR.size());
	}

	private static double scale(GraphComponent gc) throws Exception {
		// Waits for queued events first, so the scale read is the one the last action set.
		SwingUtilities.invokeAndWait(() -> {});
		return gc.getGraph().getView().getScale();
	}

	/**
	 * Splits the style into key=value pairs on ";" and returns the value for the key, or null if
	 * the key is absent. The cell must have a style.
	 */
	private static String style(mxCell cell, String key) {
		for (String pair : cell.getStyle().split(";")) {
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		}
		return null;
	}

	private static void run(String action) throws Exception {
		// Runs the action on the Swing thread and waits for it, with a null event.
		SwingUtilities.invokeAndWait(() -> ASAF.getAction(action).actionPerformed(null));
	}

	/**
	 * Runs an action that opens a modal dialog, picks the colour (if any) and presses OK.
	 */
	private static void answer(String action, Color color) throws Exception {
		// The action runs on its own thread because its modal dialog blocks until closed.
		Thread thread = new Thread(() -> ASAF.getAction(action).actionPerformed(null));
		thread.start();
		// Polls at most 200 times, 100 ms apart (about 20 s). On the Swing thread it sets the
		// colour in any showing dialog that has a chooser and clicks its OK button.
		for (int i = 0; i < 200 && thread.isAlive(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()) {
						JColorChooser chooser = find(w, JColorChooser.class, null);
						if (chooser != null)
							chooser.setColor(color);
						AbstractButton ok = find(w, AbstractButton.class, "OK");
						if (ok != null)
							ok.doClick();
					}
				}
			});
		}
		thread.join();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
