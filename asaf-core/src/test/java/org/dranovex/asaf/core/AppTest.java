/*
 * Drives one App, initialised once for the class, through menu building, file tabs, the exit
 * check, the database connection and perspectives. The tests share that App and the target/files
 * directory, so each test that opens a tab closes it again. Dialogs raised by canExit are answered
 * by a background thread that finds the showing dialog and clicks one of its buttons. The menu
 * tree is built on a separate App, so its actions stay off the shared one.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.task.Task;
import org.junit.BeforeClass;
import org.junit.Test;

import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CDockablePerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CWorkingPerspective;

public class AppTest {

	static App app;
	static File dir = new File("target/files");

	@BeforeClass
	public static void init() {
		dir.mkdirs();
		app = new App();
		app.init();
	}

	static class TestAction extends AppAction {
		public Task<?, ?> processAction(ActionEvent e) {
			return null;
		}
	}

	/**
	 * Builds the properties App.addAction reads: the action name, its menu path, its priority
	 * within the menu and its group; null values are stored as given.
	 */
	static Map<String, Object> props(String name, String path, Integer priority, String group) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action.name", name);
		p.put("action.menu.path", path);
		p.put("action.menu.priority", priority);
		p.put("action.group", group);
		return p;
	}

	@Test
	public void menuPathsGiveMenusOrderedByPriorityWithSeparatorsBetweenGroups() {
		// Levels are split at :: and each level at #, with the priority kept as text; a level
		// without # gets a null priority.
		assertEquals("[[file, 100], [new, 100]]", deep(App.parseMenuPath("file#100::new#100")));
		assertEquals("[[help, null]]", deep(App.parseMenuPath("help")));
		App a = new App();
		a.addAction(new TestAction(), props("b", "file#100", 300, "g2"));
		a.addAction(new TestAction(), props("a", "file#100", 200, "g1"));
		a.addAction(new TestAction(), props("c", "file#100", 310, "g2"));
		a.addAction(new TestAction(), props("n", "file#100::new#100", 600, "newFile"));
		a.addAction(new TestAction(), props("h", "help", 900, null));
		a.addAction(new TestAction(), props("s", "settings#800", 100, null));
		App.MenuNode root = a.menuTree();
		// Top menus are ordered file (100), then settings (800), then help, which has no priority.
		assertEquals("[file, settings, help]", names(root.entries()));
		// Within file the submenu new (priority 100) comes first, then the actions by priority
		// 200, 300, 310; the null marks the separator where group g1 gives way to g2.
		assertEquals("[new, a, null, b, c]", names(root.menus.get("file").entries()));
	}

	private static String deep(List<Object[]> list) {
		List<String> s = new ArrayList<String>();
		for (Object[] o : list)
			s.add(Arrays.toString(o));
		return s.toString();
	}

	private static String names(List<Object> entries) {
		List<String> s = new ArrayList<String>();
		for (Object e : entries)
			s.add(e == null ? "null" : e instanceof App.MenuNode ? ((App.MenuNode) e).name : String.valueOf(((AppAction) e)
					.getValue(javax.swing.Action.NAME)));
		return s.toString();
	}

	@Test
	public void selectingATabFiresSelectFileAndShowsItsOutlineAndTitle() throws Exception {
		final List<String> events = new ArrayList<String>();
		// The view is added on the event dispatch thread and records only events whose new value
		// is a tab, as event name:file path.
		SwingUtilities.invokeAndWait(() -> app.addView(new AppView("recorder") {
			public void processEvent(PropertyChangeEvent e) {
				if (e.getNewValue() != null)
					events.add(e.getOldValue() + ":" + ((FileTab) e.getNewValue()).getFilePath());
			}
		}));
		final JLabel outline = new JLabel("outline");
		File file = new File(dir, "a.txt");
		Files.write(file.toPath(), "text".getBytes());
		// Supplies a fixed outline component, so the test can check that the outline view shows
		// the selected tab's outline.
		FileTab tab = new FileTab(file, (javax.swing.Icon) null, false) {
			public JComponent getOutline() {
				return outline;
			}
		};
		app.showFileTab(tab);
		AppServiceTest.flush();
		assertSame(tab, app.getSelectedFileTab());
		assertSame(tab, app.getFileTab(new File(dir, "a.txt")));
		assertTrue(events.contains("selectFile:a.txt"));
		assertTrue(app.getMainFrame().getTitle().contains("a.txt"));
		AppView outlineView = (AppView) app.getDockController().getSingleDockable("outline");
		// The outline dockable holds the tab's outline as its first component.
		assertSame(outline, outlineView.getContentPane().getComponent(0));
		SwingUtilities.invokeAndWait(() -> tab.closeTab());
		AppServiceTest.flush();
		// With the tab closed, no tab is selected.
		assertNull(app.getSelectedFileTab());
	}

	@Test
	public void exitAsksAboutModifiedTabs() throws Exception {
		File file = new File(dir, "b.txt");
		Files.write(file.toPath(), "b".getBytes());
		FileTab tab = new FileTab(file, false);
		app.showFileTab(tab);
		List<JButton> buttons = new ArrayList<JButton>();
		collect(app.getMainFrame().getContentPane(), buttons);
		// Finds the toolbar button bound to the app's save action among all the buttons in the
		// frame.
		JButton save = buttons.stream().filter(b -> b.getAction() == app.getAction("save")).findFirst().get();
		// A freshly opened, unmodified tab leaves save disabled.
		assertFalse(save.isEnabled());
		SwingUtilities.invokeAndWait(() -> tab.setModified(true));
		assertTrue(save.isEnabled()); // the toolbar follows the tab's state
		// The answering thread is started before canExit so that it can click the dialog canExit
		// shows; index 2 cancels, and canExit then returns false.
		answer(2); // cancel
		assertFalse(app.canExit());
		// Discarding lets the app exit and also clears the tab's modified flag.
		answer(1); // discard
		assertTrue(app.canExit());
		assertFalse(tab.isModified());
		SwingUtilities.invokeAndWait(() -> tab.closeTab());
	}

	/** Presses the button at index (yes, no, cancel) of the next option dialog. */
	static void answer(final int index) {
		new Thread(() -> {
			// Polls up to 100 times at 100 ms, about ten seconds, for a showing dialog; if none
			// appears the thread ends without clicking anything.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						List<JButton> buttons = new ArrayList<JButton>();
						collect(((JDialog) w).getContentPane(), buttons);
						// The click is queued onto the event dispatch thread, and the thread stops
						// after the first dialog it finds.
						SwingUtilities.invokeLater(() -> buttons.get(index).doClick());
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Depth-first walk collecting buttons; the children of a button are not searched.
	 */
	static void collect(Container c, List<JButton> buttons) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton)
				buttons.add((JButton) child);
			else if (child instanceof Container)
				collect((Container) child, buttons);
		}
	}

	@Test
	public void databaseIsOpenedWithTheSchemaTablesOrNullWhenItCannotBe() throws Exception {
		// The connection comes with the schema already created, so the work item table is present.
		Connection c = app.getDBConnection();
		assertNotNull(c);
		try (ResultSet rs = c.getMetaData().getTables(null, null, "YAO_WORK_ITEM", null)) {
			assertTrue(rs.next());
		}
		app.closeDBConnection();
		// closeDBConnection closes the same connection that was handed out earlier.
		assertTrue(c.isClosed());
		App.createTables(app.getDBConnection()); // existing tables are kept
		app.closeDBConnection();
		// IFEXISTS=TRUE makes H2 refuse to create a missing database, so the connection cannot be
		// opened and getDBConnection must return null instead of throwing.
		app.setSetting("db.url", "jdbc:h2:/nonexistent-dir/x/y;IFEXISTS=TRUE");
		try {
			assertNull(app.getDBConnection());
		} finally {
			// Clears the setting so later calls do not use the failing url.
			app.setSetting("db.url", null);
		}
	}

	@Test
	public void perspectivesAreChosenSavedAndRestored() throws Exception {
		CControlPerspective perspectives = app.getDockController().getPerspectives();
		// An empty perspective whose centre holds only the work station in a single 1 by 1 grid
		// cell.
		CPerspective p = perspectives.createEmptyPerspective();
		p.getContentArea().getCenter().gridAdd(0, 0, 1, 1,
				new CDockablePerspective[] { (CWorkingPerspective) p.getStation("work") });
		app.addBuiltinPerspective("Mine", p);
		SwingUtilities.invokeAndWait(() -> {
			app.choosePerspective("Mine");
			// Choosing and saving run on the event dispatch thread; saving writes perspectives.xml
			// under .asaf in the user's home, which must then name Mine.
			app.saveLayout();
		});
		assertTrue(new String(Files.readAllBytes(new File(System.getProperty("user.home"), ".asaf/perspectives.xml")
				.toPath())).contains("\"Mine\""));
		// A second App reads the saved file, so after show its perspectives include Mine.
		App second = new App();
		second.init();
		try {
			second.show();
			assertTrue(Arrays.asList(second.getDockController().getPerspectives().getNames()).contains("Mine"));
			assertTrue(second.isReady());
		} finally {
			SwingUtilities.invokeAndWait(() -> second.getMainFrame().dispose());
			app.init();
		}
	}
}
