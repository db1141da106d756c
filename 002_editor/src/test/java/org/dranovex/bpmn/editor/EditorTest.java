/*
 * Drives the editor end to end through its actions and their dialogs. Start writes a settings
 * file, runs App's private init by reflection, and starts the Activator with a BundleContext proxy
 * whose every method returns null. It then adds the PaletteView on the Swing thread, shows the app
 * and empties the output and fragments folders. Tests act through run, which posts a step to the
 * Swing thread and answers each modal dialog it opens, in order, with choose or button. Drop
 * imports a palette entry's cells as a drag would. All tests share the one app, its open tabs and
 * the static settings.
 */
package org.dranovex.bpmn.editor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import com.mxgraph.swing.util.mxGraphTransferable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.core.App;
import org.dranovex.bpmn.editor.actions.AboutDranovexAction;
import org.dranovex.bpmn.editor.actions.NewBPMNFileAction;
import org.dranovex.bpmn.editor.actions.PrintDiagramAction;
import org.dranovex.bpmn.editor.actions.SaveAsFragmentAction;
import org.dranovex.bpmn.editor.actions.SaveAsImageAction;
import org.dranovex.bpmn.editor.actions.SaveAsODTAction;
import org.dranovex.bpmn.editor.actions.SaveAsPNGAction;
import org.dranovex.bpmn.editor.actions.SaveAsSVGAction;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.editor.views.PaletteView;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * The editor's jobs, in the framework started as the program starts it (App, then the editor's
 * activator), answering the dialogs as a user does.
 */
public class EditorTest {

	private static App app;

	private static final Activator activator = new Activator();

	private static BundleContext context;

	/**
	 * Created once and added in start; drop finds its entries in the content pane by label text.
	 */
	private static PaletteView palette = new PaletteView();

	/**
	 * Resolved against the working directory when the class loads; start deletes the files
	 * directly inside it.
	 */
	private static final File DIR = new File("target/editor").getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		// The parent folder must exist before the FileOutputStream opens, or writing the settings
		// fails.
		new File(Constants.DRANOVEX_CONF_FILE).getParentFile().mkdirs();
		Properties settings = new Properties();
		// Two colors with a trailing comma; the settings test expects these two first in a list
		// filled out to 12.
		settings.setProperty("lastFillColor", "#FF0000,#00FF00,");
		try (FileOutputStream out = new FileOutputStream(Constants.DRANOVEX_CONF_FILE)) {
			settings.store(out, null);
		}
		app = new App();
		// init is not public, so it is invoked by reflection, as addView is below.
		Method init = App.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(app);
		// Every call the activator makes on this context does nothing and returns null.
		context = (BundleContext) Proxy.newProxyInstance(EditorTest.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, m, args) -> null);
		activator.start(context);
		Method addView = App.class.getDeclaredMethod("addView", AppView.class);
		addView.setAccessible(true);
		// The view builds Swing components, so it is added on the event thread, and a reflective
		// failure is rethrown unchecked.
		SwingUtilities.invokeAndWait(() -> {
			try {
				addView.invoke(app, palette);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		app.show();
		// Clears files left by an earlier run; delete only removes files and empty folders.
		for (File dir : new File[] { DIR, new File(Constants.DRANOVEX_FRAGMENTS_DIR) }) {
			dir.mkdirs();
			for (File f : dir.listFiles())
				f.delete();
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// The activator stops before the app, the reverse of the start order.
		activator.stop(context);
		app.stop(context);
	}

	@Test
	public void newDiagramIsDrawnSavedAndOpensAgain() throws Exception {
		run(() -> new NewBPMNFileAction().processAction(null));
		BPMNFileTab tab = (BPMNFileTab) ASAF.getSelectedFileTab();
		GraphComponent gc = tab.getGraphComponent();
		BPMNGraph graph = (BPMNGraph) gc.getGraph();
		// The names are the palette entries' label texts, so they must match the resource strings.
		Object start = drop(gc, "Start"), task = drop(gc, "User Task"), end = drop(gc, "End");
		run(() -> {
			graph.insertEdge(graph.getDefaultParent(), null, "", start, task);
			graph.insertEdge(graph.getDefaultParent(), null, "", task, end);
			gc.labelChanged(task, "Approve order", null);
		});
		assertTrue(tab.isModified());
		File file = new File(DIR, "approval.bpmn");
		file.delete();
		// A new tab has no file yet, so save opens the chooser, answered with the file.
		run(() -> ASAF.getAction("save").actionPerformed(null), choose(file, null));
		assertFalse(tab.isModified());
		assertEquals("approval.bpmn", tab.getFilePath());

		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		BPMNFileTab reopened = new BPMNFileTab(file, false, false);
		// Reopening and encoding again must give exactly the saved text, so a load followed by a
		// save changes nothing.
		assertEquals(saved, XMLModelUtils.getXml(new BPMNCodec((BPMNGraph) reopened.getGraphComponent().getGraph()).encode()));
		Definitions defs = new BPMNModelCodec().decode(file);
		// Follows the sequence flows from the start event: the user task, with its new label, and
		// then the end event.
		FlowNode first = (FlowNode) defs.getProcesses().get(0).getStartingFlowNodes().get(0);
		FlowNode next = (FlowNode) defs.getElement(first.getOutgoingSequenceFlows().get(0).attr("targetRef"));
		assertEquals("userTask", next.toName());
		assertEquals("Approve order", next.getName());
		assertEquals("endEvent", defs.getElement(next.getOutgoingSequenceFlows().get(0).attr("targetRef")).toName());
	}

	@Test
	public void editedFileKeepsWhatWasNotEditedAndAsksBeforeClosing() throws Exception {
		BPMNFileTab tab = open("edited.bpmn");
		// The sample file holds two diagrams, so the tab shows two graph components.
		assertEquals(2, tab.getGraphComponentCount());
		GraphComponent first = tab.getGraphComponents().get(0), second = tab.getGraphComponents().get(1);
		run(() -> {
			// Only orphan moves, by 10 in x, in the first diagram; t3 is relabelled in the second.
			first.getGraph().moveCells(new Object[] { first.getGraph().getModel().getCell("orphan") }, 10, 0);
			second.labelChanged(second.getGraph().getModel().getCell("t3"), "Reorder", null);
		});
		run(() -> ASAF.getAction("save").actionPerformed(null));
		Map<String, String> before = geometry(new File("../bpmn-graph/src/test/resources/sample.bpmn"));
		Map<String, String> after = geometry(tab.getFile());
		assertEquals(before.keySet(), after.keySet());
		for (String id : before.keySet())
			assertEquals(id, !id.equals("orphan"), before.get(id).equals(after.get(id)));
		Definitions defs = new BPMNModelCodec().decode(tab.getFile());
		assertEquals("Reorder", ((FlowNode) defs.getElement("t3")).getName());
		// Elements of the sample that no edit touched must still be present after the save.
		for (String id : new String[] { "ls1", "lane2", "t2_in", "dia1", "med1", "sub", "subTask", "ann", "as1", "proc2" })
			assertNotNull(id, defs.getElement(id));

		// A second move makes the tab modified again, so closing asks. Cancel keeps the tab
		// selected, and No closes it without saving.
		run(() -> first.getGraph().moveCells(new Object[] { first.getGraph().getModel().getCell("orphan") }, 10, 0));
		run(tab::closeTab, button("Cancel"));
		assertSame(tab, ASAF.getSelectedFileTab());
		run(tab::closeTab, button("No"));
		assertNull(ASAF.getFileTab(tab.getFile()));
	}

	@Test
	public void savesImagesOfEachFormatAtTheChosenScaleWithSubProcesses() throws Exception {
		BPMNFileTab tab = open("images.bpmn");
		run(() -> tab.getGraphComponent().getGraph().getView().setScale(2));
		Constants.SETTINGS.setProperty("exportSubProcessImage", "1");
		// Lower-casing into a TreeSet merges writer names that differ only in case, such as jpg
		// and JPG, and sorts them.
		TreeSet<String> formats = new TreeSet<String>();
		for (String format : ImageIO.getWriterFormatNames())
			formats.add(format.toLowerCase());
		for (String format : formats) {
			File image = new File(DIR, "images." + format);
			// PNG and GIF saves ask one more question, answered Yes; every format must also write
			// the images_sub file, since exportSubProcessImage is on.
			if (format.equals("png") || format.equals("gif"))
				run(() -> new SaveAsImageAction().processAction(null), choose(image, "." + format), button("Yes"));
			else
				run(() -> new SaveAsImageAction().processAction(null), choose(image, "." + format));
			assertTrue(image.getName(), image.isFile() && new File(DIR, "images_sub." + format).isFile());
		}
		Constants.SETTINGS.setProperty("exportImageResolution", "1");
		// With exportImageResolution on, the PNG save asks no file and writes images.png again.
		run(() -> new SaveAsPNGAction().processAction(null), button("Yes"), button("OK"));
		BufferedImage zoomed = ImageIO.read(new File(DIR, "images.png"));
		// The ratio must be 2 within 0.05: the PNG written with the setting on is twice the width
		// of the JPEG written earlier at scale 2.
		assertEquals(2, zoomed.getWidth() / (double) ImageIO.read(new File(DIR, "images.jpg")).getWidth(), 0.05);
		// SETTINGS is static and shared, so the setting is turned back off for the other tests.
		Constants.SETTINGS.setProperty("exportImageResolution", "0");
	}

	@Test
	public void savesThePngOfAModelSavedWithoutExtensionBesideIt() throws Exception {
		open("plain.bpmn");
		File model = new File(DIR, "plain");
		run(() -> ASAF.getAction("saveAs").actionPerformed(null), w -> {
			JFileChooser chooser = find(w, JFileChooser.class, null);
			// The accept-all filter stops the chooser from adding an extension, so the model is
			// saved as plain, and the PNG lands beside it as plain.png.
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
			chooser.setSelectedFile(model);
			chooser.approveSelection();
		});
		run(() -> new SaveAsPNGAction().processAction(null), button("OK"));
		assertEquals("definitions", XMLModelUtils.parseXml(new FileInputStream(model)).getDocumentElement().getLocalName());
		assertNotNull(ImageIO.read(new File(DIR, "plain.png")));
	}

	@Test
	public void savesSvgAndOpenDocumentText() throws Exception {
		open("documents.bpmn");
		File svg = new File(DIR, "documents.svg"), odt = new File(DIR, "documents.odt");
		run(() -> new SaveAsSVGAction().processAction(null), choose(svg, null));
		for (File f : new File[] { svg, new File(DIR, "documents_sub.svg") })
			assertEquals("svg", XMLModelUtils.parseXml(new FileInputStream(f)).getDocumentElement().getNodeName());
		run(() -> new SaveAsODTAction().processAction(null), choose(odt, null));
		try (ZipFile zip = new ZipFile(odt)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// ODF requires mimetype as the first entry, stored without compression.
			ZipEntry mimetype = entries.nextElement();
			assertEquals("mimetype", mimetype.getName());
			assertEquals(ZipEntry.STORED, mimetype.getMethod());
			assertEquals("application/vnd.oasis.opendocument.text", new String(zip.getInputStream(mimetype).readAllBytes()));
			String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/manifest.xml")).readAllBytes());
			String content = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes());
			assertNotNull(XMLModelUtils.parseXml(zip.getInputStream(zip.getEntry("content.xml"))));
			assertTrue(manifest.contains("\"content.xml\"") && manifest.contains("\"Pictures/diagram.png\""));
			assertTrue(content.contains("xlink:href=\"Pictures/diagram.png\""));
			assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("Pictures/diagram.png"))));
		}
	}

	@Test
	public void savesFragmentsIntoThePalette() throws Exception {
		open("whole.bpmn");
		File refused = new File(Constants.DRANOVEX_FRAGMENTS_DIR, "whole.bpmn");
		// A whole opened file is not saved as a fragment: the message is answered OK, and no file
		// appears in the fragments folder.
		run(() -> new SaveAsFragmentAction().processAction(null), button("OK"));
		assertFalse(refused.exists());

		run(() -> new NewBPMNFileAction().processAction(null));
		GraphComponent gc = ASAF.getSelectedFileTab() instanceof BPMNFileTab
				? ((BPMNFileTab) ASAF.getSelectedFileTab()).getGraphComponent() : null;
		drop(gc, "Task");
		// Given "step" with no extension, the action writes step.bpmn and step.png, which the
		// palette then shows under the name step.
		run(() -> new SaveAsFragmentAction().processAction(null), choose(new File(Constants.DRANOVEX_FRAGMENTS_DIR, "step"), null));
		assertTrue(new File(Constants.DRANOVEX_FRAGMENTS_DIR, "step.bpmn").isFile());
		assertTrue(new File(Constants.DRANOVEX_FRAGMENTS_DIR, "step.png").isFile());
		drop(gc, "step");
		// The drop adds the fragment's task beside the one already drawn, giving a cell with id
		// task_2 and two flow elements in the process.
		assertNotNull(gc.getGraph().getModel().getCell("task_2"));
		assertEquals(2, ((BPMNFileTab) ASAF.getSelectedFileTab()).getBpmnModel().getProcesses().get(0).getFlowElements().size());
	}

	@Test
	public void printStopsAtTheMissingPrintService() throws Exception {
		open("printed.bpmn");
		// Passes only if the message shown when printing is answered OK and the step then ends.
		run(() -> new PrintDiagramAction().processAction(null), button("OK"));
	}

	@Test
	public void aboutShowsItsDialog() throws Exception {
		String[] title = new String[1];
		run(() -> new AboutDranovexAction().processAction(null), w -> {
			title[0] = ((Dialog) w).getTitle();
			w.setVisible(false);
		});
		assertEquals("About Dranovex BPMN Editor", title[0]);
	}

	@Test
	public void settingsAreReadAtStartAndWrittenAtStopAndThePerspectiveIsOffered() throws Exception {
		// Two saved colors plus fill to 12: index 0 is red from #FF0000, and index 2 is the first
		// default color.
		assertEquals(12, Constants.LAST_FILLCOLOR.size());
		assertEquals(java.awt.Color.RED, Constants.LAST_FILLCOLOR.get(0));
		assertEquals(Constants.COLORS[0], Constants.LAST_FILLCOLOR.get(2));
		JMenu window = null;
		for (Component menu : app.getMainFrame().getJMenuBar().getComponents())
			window = "Window".equals(((JMenu) menu).getText()) ? (JMenu) menu : window;
		assertNotNull(find(window.getPopupMenu(), AbstractButton.class, Activator.PERSPECTIVE));
		// Stopping the activator writes the settings; finally restarts it so the later tests still
		// run with it.
		activator.stop(context);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(Constants.DRANOVEX_CONF_FILE)) {
			saved.load(in);
		} finally {
			activator.start(context);
		}
		assertEquals(12, saved.getProperty("lastFillColor").split(",").length);
		assertTrue(saved.getProperty("lastFillColor").startsWith("#FF0000,#00FF00,"));
	}

	/** The bounds or waypoints of each shape and edge of the file's diagrams. */
	private static Map<String, String> geometry(File file) throws Exception {
		// Each element with a bpmnElement attribute, except BPMNPlane, maps to the x, y, width and
		// height of all its descendants, joined in order. Parsing as double makes "10" and "10.0"
		// equal. Bounds 10, 20, 100, 60 give "10.0,20.0,100.0,60.0,".
		Map<String, String> geometry = new HashMap<String, String>();
		NodeList all = XMLModelUtils.parseXml(new FileInputStream(file)).getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element di = (Element) all.item(i);
			if (!di.hasAttribute("bpmnElement") || di.getLocalName().equals("BPMNPlane"))
				continue;
			String points = "";
			NodeList children = di.getElementsByTagNameNS("*", "*");
			for (int j = 0; j < children.getLength(); j++) {
				Element p = (Element) children.item(j);
				for (String a : new String[] { "x", "y", "width", "height" })
					points += p.hasAttribute(a) ? Double.parseDouble(p.getAttribute(a)) + "," : "";
			}
			geometry.put(di.getAttribute("bpmnElement"), points);
		}
		return geometry;
	}

	/** Opens a copy of the sample file (two diagrams, a pool with lanes, a sub-process) by File > Open. */
	private static BPMNFileTab open(String name) throws Exception {
		File file = new File(DIR, name);
		// Every test opens its own copy of the one sample, so edits and saves never touch the
		// original.
		Files.copy(new File("../bpmn-graph/src/test/resources/sample.bpmn").toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// FileActions.open is not public, so it is invoked by reflection on the Swing thread.
		Method open = Class.forName("org.dranovex.asaf.FileActions").getDeclaredMethod("open", File.class);
		open.setAccessible(true);
		run(() -> {
			try {
				open.invoke(null, file);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return (BPMNFileTab) ASAF.getSelectedFileTab();
	}

	/** Drops what the palette's entry of that name drags onto the diagram; the dropped cell. */
	@SuppressWarnings("unchecked")
	private static Object drop(GraphComponent gc, String entry) throws Exception {
		JLabel label = find(palette.getContentPane(), JLabel.class, entry);
		// Calls the same supplier that a drag would call, so a new set of cells is made as for a
		// real drag.
		Object[] cells = ((Supplier<Object[]>) label.getClientProperty("cells")).get();
		Object[] dropped = new Object[1];
		run(() -> {
			int before = gc.getGraph().getModel().getChildCount(gc.getGraph().getDefaultParent());
			gc.getTransferHandler().importData(gc, new mxGraphTransferable(cells, gc.getGraph().getBoundingBoxFromGeometry(cells)));
			// The dropped cell is taken as the child at the old child count, which holds only if
			// the import appends at the end of the default parent.
			dropped[0] = gc.getGraph().getModel().getChildAt(gc.getGraph().getDefaultParent(), before);
		});
		return dropped[0];
	}

	/** Runs the step on the Swing thread, answering the modal dialogs it opens in turn. */
	@SafeVarargs
	private static void run(Runnable step, Consumer<Window>... answers) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater, not invokeAndWait, because a modal dialog blocks inside the step until it
		// is answered from this thread.
		SwingUtilities.invokeLater(() -> {
			try {
				step.run();
			} finally {
				done.countDown();
			}
		});
		for (Consumer<Window> answer : answers) {
			Window[] shown = new Window[1];
			// Polls up to 100 times at 100 ms, so about 10 s, for a showing modal dialog; the last
			// one listed by getWindows wins.
			for (int i = 0; i < 100 && shown[0] == null; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows())
						shown[0] = (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) ? w : shown[0];
				});
			}
			assertNotNull("a dialog", shown[0]);
			SwingUtilities.invokeAndWait(() -> answer.accept(shown[0]));
		}
		// The step must end within 30 s of the last answer; the empty invokeAndWait then lets
		// events the step queued run first.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Chooses the file, with the filter of the extension when given. */
	private static Consumer<Window> choose(File file, String extension) {
		return w -> {
			JFileChooser chooser = find(w, JFileChooser.class, null);
			for (FileFilter filter : chooser.getChoosableFileFilters()) {
				// Picks the filter whose description ends with the extension in brackets, such as
				// "(.png)"; with null, the chooser's current filter stays.
				if (extension != null && filter.getDescription().endsWith("(" + extension + ")"))
					chooser.setFileFilter(filter);
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		};
	}

	private static Consumer<Window> button(String text) {
		return w -> find(w, AbstractButton.class, text).doClick();
	}

	private static <T> T find(Container c, Class<T> type, String text) {
		// A JMenu's items sit in its popup, not among its components, so they are searched through
		// getMenuComponents.
		for (Component child : (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			// The search is depth-first; a null text matches any component of the type, and
			// otherwise the text must equal the label or button text.
			if (type.isInstance(child) && (text == null || text.equals(child instanceof JLabel ? ((JLabel) child).getText()
					: child instanceof AbstractButton ? ((AbstractButton) child).getText() : null)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
