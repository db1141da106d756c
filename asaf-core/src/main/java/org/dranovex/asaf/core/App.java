/*
 * Runs the main window as an OSGi bundle activator and service. start builds settings, window and
 * dock control on the event thread, opens the single-instance peer, registers itself, then tracks
 * AppAction and AppView services, whose arrival and departure are replayed on the event thread.
 * Menus and toolbar are rebuilt from the actions' service properties after each change to actions,
 * views or perspectives. File tabs live in the "work" area, where focus and visibility listeners
 * keep the selected tab and the tabs list in step. View events pass through one
 * PropertyChangeSupport to every AppView.
 */
package org.dranovex.asaf.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.FileActions;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.CWorkingArea;
import bibliothek.gui.dock.common.MissingCDockableStrategy;
import bibliothek.gui.dock.common.event.CDockableStateListener;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.event.DockableAdapter;

/**
 * The main service (and the core bundle's activator): the main window with its dock control, the
 * working area "work" for file tabs, the menus and toolbar built from the AppAction services, the
 * views from the AppView services, the perspectives, the settings and database connection under
 * ~/.asaf, the view events, and the answer to the launcher's single-instance probe.
 */
public class App implements BundleActivator {

	/**
	 * Set by init and cleared by stop, so getApp returns null before start and after stop;
	 * StaticActions' default constructor reads it.
	 */
	private static App app;

	/**
	 * settings.properties, perspectives.xml, .peer and the default database all live in this
	 * folder, which init creates.
	 */
	private final File home = new File(System.getProperty("user.home"), ".asaf");
	private final Properties settings = new Properties();
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final List<AppView> views = new ArrayList<AppView>();
	/**
	 * Action to its service properties. Insertion order decides the order of entries with equal
	 * priority, since the sorts used are stable. Every access in this class synchronizes on the
	 * map.
	 */
	private final Map<AppAction, Map<String, Object>> actions = new LinkedHashMap<AppAction, Map<String, Object>>();
	/**
	 * Built-in perspectives by name, in the order added; show falls back to the first one.
	 */
	private final Map<String, CPerspective> perspectives = new LinkedHashMap<String, CPerspective>();
	/**
	 * Open file tabs in the order first shown; when the selected tab closes, the last one here is
	 * selected.
	 */
	private final List<FileTab> tabs = new ArrayList<FileTab>();
	private BundleContext context;
	private JFrame frame;
	private CControl control;
	private CWorkingArea workingArea;
	private JToolBar toolbar;
	/**
	 * The tab that last gained focus or was shown; null when no tab is open.
	 */
	private FileTab selected;
	private String perspective;
	private Connection connection;
	/**
	 * Null when startPeer failed; peerId is the id written to the .peer file with this socket's
	 * port.
	 */
	private DatagramSocket peer;
	private String peerId;
	private final List<ServiceTracker<?, ?>> trackers = new ArrayList<ServiceTracker<?, ?>>();

	/**
	 * The running App.
	 */
	public static App getApp() {
		return app;
	}

	/**
	 * init builds the window on the event thread and waits, so frame and control exist before the
	 * trackers replay addAction and addView.
	 */
	public void start(BundleContext ctx) throws Exception {
		context = ctx;
		init();
		startPeer();
		ctx.registerService(App.class.getName(), this, null);
		track(AppAction.class.getName());
		track(AppView.class.getName());
	}

	/**
	 * Closing a tracker calls removedService for each of its services; during a whole-program exit
	 * those removals are skipped, so the views are still registered when saveLayout runs below.
	 */
	public void stop(BundleContext ctx) throws Exception {
		for (ServiceTracker<?, ?> tracker : trackers)
			tracker.close();
		onEDT(new Runnable() {
			public void run() {
				// Layout and window size are saved only when the window was shown.
				if (frame.isVisible()) {
					saveLayout();
					setSetting("window.width", Integer.toString(frame.getWidth()));
					setSetting("window.height", Integer.toString(frame.getHeight()));
					frame.setVisible(false);
				}
				frame.dispose();
				control.destroy();
			}
		});
		// Closing the socket makes the peer thread's receive fail and its loop end.
		if (peer != null) {
			peer.close();
			File file = new File(home, ".peer");
			// only this instance's own peer file
			if (file.isFile() && Files.readAllLines(file.toPath()).get(0).equals(peerId))
				file.delete();
		}
		closeDBConnection();
		app = null;
	}

	/**
	 * Reads the settings and builds the window (hidden until show()).
	 */
	void init() {
		// Set first, so getApp already returns this instance while the window is built below.
		app = this;
		home.mkdirs();
		File file = new File(home, "settings.properties");
		// A missing settings file leaves settings empty, so every getSetting returns its default;
		// a read error is printed and ignored.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Added before the window is built, since the frame title is looked up in these texts.
		ResourceMap.add("org.dranovex.asaf.resources.locale", App.class.getClassLoader());
		// Each view event is re-dispatched on the event thread to a copy of views, so views may be
		// added or removed meanwhile, and one view's RuntimeException does not keep the event from
		// the others.
		changeSupport.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (AppView view : new ArrayList<AppView>(views)) {
							try {
								view.processEvent(evt);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
		onEDT(new Runnable() {
			public void run() {
				createWindow();
			}
		});
	}

	private void createWindow() {
		frame = new JFrame(ResourceMap.getString("App.title"));
		frame.setIconImage(getLogo());
		// Closing the window goes through exit(), which a save prompt can cancel, so the default
		// close is disabled.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		control = new CControl(frame);
		// STORE keeps layout information for dockables not yet registered, so views arriving later
		// through the trackers can take their saved places.
		control.setMissingStrategy(MissingCDockableStrategy.STORE);
		workingArea = control.createWorkingArea("work");
		CGrid grid = new CGrid(control);
		grid.add(0, 0, 1, 1, workingArea);
		control.getContentArea().deploy(grid);
		// A focused FileTab becomes the selected one.
		control.addFocusListener(new CFocusListener() {
			public void focusGained(CDockable dockable) {
				if (dockable instanceof FileTab)
					select((FileTab) dockable);
			}

			public void focusLost(CDockable dockable) {
			}
		});
		// A FileTab that turns invisible, through its close button or closeTab, is dropped from
		// tabs and from the control.
		control.addStateListener(new CDockableStateListener() {
			public void visibilityChanged(CDockable dockable) {
				if (dockable instanceof FileTab && !dockable.isVisible())
					closed((FileTab) dockable);
			}

			public void extendedModeChanged(CDockable dockable, ExtendedMode mode) {
			}
		});
		toolbar = new JToolBar();
		toolbar.setFloatable(false);
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);
		frame.getContentPane().add(control.getContentArea(), BorderLayout.CENTER);
		frame.setJMenuBar(new JMenuBar());
		// 1024x768 until stop has stored a size; a non-numeric setting throws
		// NumberFormatException.
		frame.setSize(Integer.parseInt(getSetting("window.width", "1024")),
				Integer.parseInt(getSetting("window.height", "768")));
		frame.setLocationRelativeTo(null);
		// The core's own file actions are added directly rather than as services; frame is already
		// set, so each addAction rebuilds the menus.
		Map<AppAction, Map<String, Object>> own = FileActions.create();
		for (Map.Entry<AppAction, Map<String, Object>> e : own.entrySet())
			addAction(e.getKey(), e.getValue());
		addView(new OutlineView());
	}

	private void track(String className) {
		ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context, className, null) {
			public Object addingService(ServiceReference<Object> reference) {
				// super.addingService gets the service object; its properties are copied here on
				// the tracker thread, then the action or view is added on the event thread.
				final Object service = super.addingService(reference);
				final Map<String, Object> props = new HashMap<String, Object>();
				for (String key : reference.getPropertyKeys())
					props.put(key, reference.getProperty(key));
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (service instanceof AppAction)
							addAction((AppAction) service, props);
						else if (service instanceof AppView)
							addView((AppView) service);
					}
				});
				// Returning the service keeps it tracked; the same object is later handed to
				// removedService.
				return service;
			}

			public void removedService(ServiceReference<Object> reference, final Object service) {
				// on the whole program's exit (modes 0, 3, 6) actions and views stay, so that the
				// layout saved at the end still holds the views
				int mode = Integer.getInteger("asaf.shutdown.mode", -1);
				// An unset mode reads as -1, so removals go ahead.
				if (mode != 0 && mode != 3 && mode != 6)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (service instanceof AppAction)
								removeAction((AppAction) service);
							else if (service instanceof AppView)
								removeView((AppView) service);
						}
					});
				super.removedService(reference, service);
			}
		};
		tracker.open();
		trackers.add(tracker);
	}

	// ---------------------------------------------------------------- launcher

	public boolean isReady() {
		// False until show has made the frame visible, and again once stop hides it.
		return frame != null && frame.isVisible();
	}

	/**
	 * Restores the saved layout (or the first built-in perspective) and shows the window.
	 */
	public void show() {
		onEDT(new Runnable() {
			public void run() {
				File layout = new File(home, "perspectives.xml");
				boolean restored = false;
				// A readable perspectives.xml restores the whole layout; if reading fails the
				// built-in perspective or the default placement is used instead.
				if (layout.isFile()) {
					try {
						control.readXML(layout);
						restored = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				perspective = getSetting("perspective", null);
				// Example: setting perspective=Debug with no built-in named Debug falls back to
				// the first added perspective, or to null when there are none.
				if (perspective == null || !perspectives.containsKey(perspective))
					perspective = perspectives.isEmpty() ? null : perspectives.keySet().iterator().next();
				// Without a restored layout: the chosen built-in perspective, or else each view
				// placed beside the working area.
				if (!restored && perspective != null)
					choosePerspective(perspective);
				else if (!restored)
					for (AppView view : views)
						showBeside(view);
				rebuildMenus();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Asks to save each modified tab: false if the user cancels.
	 */
	public boolean canExit() {
		// An array so the Runnable can set the result; onEDT waits for it, so result[0] is final
		// when read.
		final boolean[] result = { true };
		onEDT(new Runnable() {
			public void run() {
				for (FileTab tab : new ArrayList<FileTab>(tabs)) {
					// The first refused tab stops the loop, so later tabs are not asked.
					if (!tab.canClose()) {
						result[0] = false;
						return;
					}
				}
			}
		});
		return result[0];
	}

	public JFrame getMainFrame() {
		return frame;
	}

	/**
	 * Exits the program, if canExit() allows it, by stopping the framework.
	 */
	public void exit() {
		if (!canExit())
			return;
		// Set before the framework stops, so the trackers' removedService keeps actions and views
		// for the layout saved in stop.
		System.setProperty("asaf.shutdown.mode", "0");
		// With no bundle context only the window is disposed.
		if (context == null) {
			frame.dispose();
			return;
		}
		// Stopping the system bundle (id 0) shuts down the framework, which in turn calls stop
		// here; it runs on its own thread so exit returns at once.
		new Thread("ASAF exit") {
			public void run() {
				try {
					context.getBundle(0).stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Writes ~/.asaf/.peer (id, UDP port) and answers every datagram on that port with the id, as
	 * the launcher's single-instance check expects.
	 */
	void startPeer() {
		try {
			final String id = UUID.randomUUID().toString();
			// Port 0 lets the system pick a free port, which is written on the second line of
			// .peer.
			peer = new DatagramSocket(0);
			peerId = id;
			Files.write(new File(home, ".peer").toPath(),
					(id + "\n" + peer.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
			Thread thread = new Thread("ASAF peer") {
				public void run() {
					// A datagram's content is ignored and anything past 64 bytes is dropped; only
					// the sender address is used for the reply.
					byte[] buf = new byte[64];
					byte[] answer = id.getBytes(StandardCharsets.UTF_8);
					while (!peer.isClosed()) {
						try {
							DatagramPacket packet = new DatagramPacket(buf, buf.length);
							peer.receive(packet);
							peer.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
						} catch (IOException e) {
							// closed
						}
					}
				}
			};
			// Daemon, so this thread never keeps the JVM running.
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- file tabs

	public FileTab getSelectedFileTab() {
		return selected;
	}

	public FileTab getFileTab(File file) {
		for (FileTab tab : tabs) {
			// Files are compared by absolute path, without resolving ".." or links.
			if (tab.getFile().getAbsoluteFile().equals(file.getAbsoluteFile()))
				return tab;
		}
		return null;
	}

	/**
	 * Adds the tab to the working area (once) and selects it.
	 */
	public void showFileTab(final FileTab tab) {
		onEDT(new Runnable() {
			public void run() {
				// A tab already listed is only brought to the front and selected, so showing the
				// same tab twice does not add it twice.
				if (!tabs.contains(tab)) {
					tabs.add(tab);
					tab.intern().addDockableListener(new DockableAdapter() {
						public void titleTextChanged(Dockable dockable, String oldTitle, String newTitle) {
							// the title changes with the modified state
							if (tab == selected)
								refreshToolbar();
						}
					});
					workingArea.add(tab);
				}
				tab.setVisible(true);
				tab.toFront();
				select(tab);
			}
		});
	}

	private void select(FileTab tab) {
		// Returns early when unchanged, so focusing the selected tab again fires no selectFile
		// event.
		if (tab == selected)
			return;
		selected = tab;
		if (tab == null)
			setFrameTitle(null, null);
		else
			setFrameTitle(tab.getFilePath(), tab.getFile());
		// Fired for null too, so views clear themselves when the last tab closes.
		fireViewEvent("selectFile", tab);
		refreshToolbar();
	}

	private void closed(FileTab tab) {
		// The remove check makes a second notification for the same tab do nothing.
		if (!tabs.remove(tab))
			return;
		control.removeDockable(tab);
		// Example: tabs [a, b, c] with b selected; closing b leaves [a, c] and selects c.
		if (tab == selected)
			select(tabs.isEmpty() ? null : tabs.get(tabs.size() - 1));
	}

	/**
	 * The frame's title: the program's name, then the title and the file's path if given.
	 */
	public void setFrameTitle(String title, File file) {
		// Example: title "notes.txt" and file /tmp/notes.txt give "<App.title> - notes.txt
		// [/tmp/notes.txt]".
		String text = ResourceMap.getString("App.title");
		if (title != null)
			text += " - " + title;
		if (file != null)
			text += " [" + file.getAbsolutePath() + "]";
		frame.setTitle(text);
	}

	public CControl getDockController() {
		return control;
	}

	// ---------------------------------------------------------------- views and events

	void addView(AppView view) {
		// The title from <id>.View.title is used only when the view has no title of its own.
		if (ResourceMap.hasText(view.getUniqueId() + ".View.title")
				&& (view.getTitleText() == null || view.getTitleText().isEmpty()))
			view.setTitleText(ResourceMap.getString(view.getUniqueId() + ".View.title"));
		control.addDockable(view);
		try {
			view.initView();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		views.add(view);
		// A view arriving after the window is shown goes beside the working area, unless the
		// restored layout already made it visible.
		if (frame.isVisible() && !view.isVisible())
			showBeside(view);
		rebuildMenus();
	}

	/**
	 * Shows a view that no layout places, on the right of the working area.
	 */
	private static void showBeside(AppView view) {
		// On the east side of the base area, with 0.25 as its size.
		view.setLocation(CLocation.base().normalEast(0.25));
		view.setVisible(true);
	}

	private void removeView(AppView view) {
		views.remove(view);
		control.removeDockable(view);
		rebuildMenus();
	}

	public void fireViewEvent(String type, Object value) {
		// The property name is always "view"; the event type travels as the old value and the
		// payload as the new, which is how OutlineView reads it. PropertyChangeSupport skips the
		// event when both are non-null and equal, so fireViewEvent("x", "x") is not delivered.
		changeSupport.firePropertyChange(new PropertyChangeEvent(this, "view", type, value));
	}

	public PropertyChangeSupport getChangeSupport() {
		return changeSupport;
	}

	/**
	 * The view "outline": the selected tab's outline.
	 */
	static class OutlineView extends AppView {
		OutlineView() {
			super("outline");
		}

		public void processEvent(PropertyChangeEvent e) {
			if ("selectFile".equals(e.getOldValue())) {
				// A null tab or a tab without an outline leaves the view empty.
				getContentPane().removeAll();
				FileTab tab = (FileTab) e.getNewValue();
				Component outline = tab == null ? null : tab.getOutline();
				if (outline != null)
					add(outline);
				getContentPane().revalidate();
				getContentPane().repaint();
			}
		}
	}

	// ---------------------------------------------------------------- actions, menus, toolbar

	/**
	 * The action by its action.name, or null.
	 */
	public Action getAction(String name) {
		// Linear search; the first action whose action.name equals name wins.
		synchronized (actions) {
			for (Map.Entry<AppAction, Map<String, Object>> e : actions.entrySet()) {
				if (name.equals(e.getValue().get("action.name")))
					return e.getKey();
			}
		}
		return null;
	}

	void addAction(AppAction action, Map<String, Object> props) {
		// A missing action.name becomes the text "null".
		String name = String.valueOf(props.get("action.name"));
		// Example: name "save" takes save.Action.text when a bundle holds it, else "save" itself.
		action.putValue(Action.NAME, ResourceMap.hasText(name + ".Action.text") ? ResourceMap.getString(name
				+ ".Action.text") : name);
		ImageIcon icon = ResourceMap.getImageIcon(name + ".Action.icon");
		if (icon != null)
			action.putValue(Action.SMALL_ICON, icon);
		synchronized (actions) {
			actions.put(action, props);
		}
		rebuildMenus();
	}

	private void removeAction(AppAction action) {
		synchronized (actions) {
			actions.remove(action);
		}
		rebuildMenus();
	}

	/**
	 * A menu path such as "file#100::new#100": each segment's name and priority (null when the
	 * segment has none).
	 */
	static List<Object[]> parseMenuPath(String path) {
		List<Object[]> segments = new ArrayList<Object[]>();
		// Example: "file#100::new#100" gives [file, 100], [new, 100]; "edit :: find" gives [edit,
		// null], [find, null]; a segment such as "a#b" does not match and is dropped.
		Matcher m = Pattern.compile("([^#:]+)(?:#(\\d+))?").matcher("");
		for (String segment : path.split("::")) {
			if (m.reset(segment.trim()).matches())
				segments.add(new Object[] { m.group(1), m.group(2) == null ? null : Integer.valueOf(m.group(2)) });
		}
		return segments;
	}

	private static int priority(Object value) {
		// Numbers are used as they are, other values are parsed as text, and a missing priority
		// sorts as 1000; non-numeric text throws NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : value != null ? Integer.parseInt(value
				.toString().trim()) : 1000;
	}

	/** A menu while it is built: its priority, its sub-menus and its actions. */
	static class MenuNode {
		final String name;
		Integer priority;
		final Map<String, MenuNode> menus = new LinkedHashMap<String, MenuNode>();
		final List<Map.Entry<AppAction, Map<String, Object>>> items = new ArrayList<Map.Entry<AppAction, Map<String, Object>>>();

		MenuNode(String name) {
			this.name = name;
		}

		/**
		 * Sub-menus and actions in order of priority; null stands for a separator between two
		 * actions of different groups.
		 */
		List<Object> entries() {
			// Each row holds priority, entry and group. The sort is stable, so at equal priority
			// menus come before actions, each in insertion order.
			List<Object[]> all = new ArrayList<Object[]>();
			for (MenuNode n : menus.values())
				all.add(new Object[] { priority(n.priority), n, null });
			for (Map.Entry<AppAction, Map<String, Object>> e : items)
				all.add(new Object[] { priority(e.getValue().get("action.menu.priority")), e.getKey(),
						e.getValue().get("action.group") });
			Collections.sort(all, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					return Integer.compare((Integer) a[0], (Integer) b[0]);
				}
			});
			List<Object> result = new ArrayList<Object>();
			Object[] previous = null;
			for (Object[] entry : all) {
				// A separator goes only between two neighbouring actions whose groups differ as
				// text, so two missing groups ("null") count as equal. Example: save (group file,
				// 100) then print (group print, 200) gives save, separator, print.
				if (previous != null && previous[1] instanceof AppAction && entry[1] instanceof AppAction
						&& !String.valueOf(previous[2]).equals(String.valueOf(entry[2])))
					result.add(null);
				result.add(entry[1]);
				previous = entry;
			}
			return result;
		}
	}

	/**
	 * The menu tree of the actions that have an action.menu.path.
	 */
	MenuNode menuTree() {
		MenuNode root = new MenuNode("");
		synchronized (actions) {
			for (Map.Entry<AppAction, Map<String, Object>> e : actions.entrySet()) {
				Object path = e.getValue().get("action.menu.path");
				// Actions without action.menu.path appear in no menu, though they may still be on
				// the toolbar.
				if (path == null)
					continue;
				MenuNode node = root;
				for (Object[] segment : parseMenuPath(path.toString())) {
					// Each segment finds or creates a child menu by name, so paths sharing a
					// prefix share menus.
					MenuNode child = node.menus.get(segment[0]);
					if (child == null) {
						child = new MenuNode((String) segment[0]);
						node.menus.put(child.name, child);
					}
					// The first path that gives a menu a priority fixes it; later paths leave it
					// unchanged.
					if (child.priority == null)
						child.priority = (Integer) segment[1];
					node = child;
				}
				node.items.add(e);
			}
		}
		return root;
	}

	private void rebuildMenus() {
		// Does nothing before createWindow has made the frame.
		if (frame == null)
			return;
		MenuNode root = menuTree();
		// A window menu always exists, with priority 700 when no action path names it, because the
		// view and perspective items go there.
		MenuNode window = root.menus.get("window");
		if (window == null) {
			window = new MenuNode("window");
			window.priority = 700;
			root.menus.put("window", window);
		}
		JMenuBar bar = frame.getJMenuBar();
		bar.removeAll();
		for (Object entry : root.entries()) {
			JMenu menu = createMenu((MenuNode) entry);
			if (entry == window) {
				addViewItems(menu);
				addPerspectiveItems(menu);
			}
			bar.add(menu);
		}
		bar.revalidate();
		bar.repaint();
		// The toolbar is rebuilt on every menu rebuild as well.
		rebuildToolbar();
	}

	private JMenu createMenu(MenuNode node) {
		// Menu text from <name>.Menu.text, else the name with its first letter in upper case, so
		// "file" gives "File".
		final JMenu menu = new JMenu(ResourceMap.hasText(node.name + ".Menu.text") ? ResourceMap.getString(node.name
				+ ".Menu.text") : Character.toUpperCase(node.name.charAt(0)) + node.name.substring(1));
		for (Object entry : node.entries()) {
			if (entry == null)
				menu.addSeparator();
			else if (entry instanceof MenuNode)
				menu.add(createMenu((MenuNode) entry));
			else
				menu.add(new JMenuItem((Action) entry));
		}
		// Each item's enabled state is read from its action whenever the menu opens.
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				for (Component c : menu.getMenuComponents()) {
					if (c instanceof JMenuItem && ((JMenuItem) c).getAction() != null)
						c.setEnabled(((JMenuItem) c).getAction().isEnabled());
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/**
	 * Asks each toolbar action whether it is enabled.
	 */
	private void refreshToolbar() {
		// Called from select and from the selected tab's title listener.
		for (Component c : toolbar.getComponents()) {
			if (c instanceof JButton)
				c.setEnabled(((JButton) c).getAction().isEnabled());
		}
	}

	/**
	 * Rebuilds the toolbar from the actions that have an action.toolbar.priority.
	 */
	private void rebuildToolbar() {
		// Only actions with action.toolbar.priority get a button, sorted by that priority with
		// 1000 for none.
		List<Map.Entry<AppAction, Map<String, Object>>> items = new ArrayList<Map.Entry<AppAction, Map<String, Object>>>();
		synchronized (actions) {
			for (Map.Entry<AppAction, Map<String, Object>> e : actions.entrySet()) {
				if (e.getValue().get("action.toolbar.priority") != null)
					items.add(e);
			}
		}
		Collections.sort(items, new Comparator<Map.Entry<AppAction, Map<String, Object>>>() {
			public int compare(Map.Entry<AppAction, Map<String, Object>> a, Map.Entry<AppAction, Map<String, Object>> b) {
				return Integer.compare(priority(a.getValue().get("action.toolbar.priority")), priority(b.getValue().get(
						"action.toolbar.priority")));
			}
		});
		toolbar.removeAll();
		Object group = null;
		for (Map.Entry<AppAction, Map<String, Object>> e : items) {
			Object g = String.valueOf(e.getValue().get("action.group"));
			// Separator between neighbouring buttons whose action.group differ as text; group
			// starts null, so none comes before the first button.
			if (group != null && !group.equals(g))
				toolbar.addSeparator();
			group = g;
			JButton button = new JButton(e.getKey());
			// Text is hidden only for actions with an icon, so an action without one shows its
			// name.
			button.setHideActionText(e.getKey().getValue(Action.SMALL_ICON) != null);
			button.setToolTipText((String) e.getKey().getValue(Action.NAME));
			button.setFocusable(false);
			button.setEnabled(e.getKey().isEnabled());
			toolbar.add(button);
		}
		toolbar.revalidate();
		toolbar.repaint();
	}

	// ---------------------------------------------------------------- perspectives

	public void addBuiltinPerspective(final String name, final CPerspective p) {
		// Runs later on the event thread; a perspective added after show is only listed in the
		// menu, not applied.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				perspectives.put(name, p);
				rebuildMenus();
			}
		});
	}

	public void removeBuiltinPerspective(final String name) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				perspectives.remove(name);
				rebuildMenus();
			}
		});
	}

	/**
	 * Keeps the current layout under its perspective's name, then shows the chosen one: as the
	 * user left it, or as built in.
	 */
	void choosePerspective(String name) {
		// The current layout is stored under the old name only once the window is shown.
		if (perspective != null && !perspective.equals(name) && isReady())
			control.save(perspective);
		// The built-in layout is copied in only when the control has no perspective by that name
		// yet, so a layout stored earlier under that name is loaded instead.
		if (control.getPerspectives().getPerspective(name) == null && perspectives.containsKey(name))
			control.getPerspectives().setPerspective(name, perspectives.get(name));
		control.load(name);
		perspective = name;
		// Persisted, so show picks the same perspective next time.
		setSetting("perspective", name);
	}

	/**
	 * One item for each view: it shows the view, where it was last, and brings it to the front.
	 */
	private void addViewItems(JMenu menu) {
		if (menu.getMenuComponentCount() > 0 && !views.isEmpty())
			menu.addSeparator();
		for (final AppView view : views) {
			menu.add(new JMenuItem(new AbstractAction(view.getTitleText()) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(java.awt.event.ActionEvent e) {
					view.setVisible(true);
					view.toFront();
				}
			}));
		}
	}

	private void addPerspectiveItems(JMenu menu) {
		if (menu.getMenuComponentCount() > 0)
			menu.addSeparator();
		ButtonGroup group = new ButtonGroup();
		for (final String name : perspectives.keySet()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(name) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(java.awt.event.ActionEvent e) {
					choosePerspective(name);
					rebuildMenus();
				}
			});
			item.setSelected(name.equals(perspective));
			group.add(item);
			menu.add(item);
		}
		menu.add(new JMenuItem(new AbstractAction(ResourceMap.getString("resetPerspective.Action.text")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Replaces the stored layout with the built-in one and loads it; does nothing for
				// a perspective that is not built in.
				if (perspective != null && perspectives.containsKey(perspective)) {
					control.getPerspectives().setPerspective(perspective, perspectives.get(perspective));
					control.load(perspective);
				}
			}
		}));
	}

	/**
	 * Writes every perspective and the current layout to ~/.asaf/perspectives.xml.
	 */
	void saveLayout() {
		try {
			// The current layout is stored under its name first, so the written file holds it.
			if (perspective != null)
				control.save(perspective);
			control.writeXML(new File(home, "perspectives.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- settings, resources, database

	public String getSetting(String key, String defaultValue) {
		synchronized (settings) {
			return settings.getProperty(key, defaultValue);
		}
	}

	/**
	 * Stores a setting in ~/.asaf/settings.properties.
	 */
	public void setSetting(String key, String value) {
		synchronized (settings) {
			// A null value removes the key.
			if (value == null)
				settings.remove(key);
			else
				settings.setProperty(key, value);
			// The whole file is rewritten on every call, inside the lock so two writers do not
			// interleave.
			try (OutputStream out = new FileOutputStream(new File(home, "settings.properties"))) {
				settings.store(out, "ASAF settings");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Image getLogo() {
		// An absolute resource path, resolved from the class's own loader.
		return new ImageIcon(App.class.getResource("/org/dranovex/asaf/resources/logo.png")).getImage();
	}

	/**
	 * The core bundle's version, or null outside OSGi.
	 */
	public String getVersion() {
		return context == null ? null : context.getBundle().getVersion().toString();
	}

	/**
	 * The embedded H2 database at the setting db.url (default ~/.asaf/db/asaf), with the tables
	 * of /org/dranovex/asaf/schema.sql created when missing; null if it cannot be opened.
	 */
	public synchronized Connection getDBConnection() {
		try {
			// Reuses the open connection; a closed one is replaced by a new connect.
			if (connection != null && !connection.isClosed())
				return connection;
			// Example: with home /tmp/.asaf and no db.url setting the URL is
			// jdbc:h2:/tmp/.asaf/db/asaf.
			String url = getSetting("db.url", "jdbc:h2:" + new File(home, "db/asaf").getAbsolutePath());
			// through this bundle's class loader: DriverManager does not see other bundles' drivers
			Driver driver = (Driver) App.class.getClassLoader().loadClass("org.h2.Driver").getDeclaredConstructor()
					.newInstance();
			Properties info = new Properties();
			info.setProperty("user", getSetting("db.user", "sa"));
			info.setProperty("password", getSetting("db.password", ""));
			Connection c = driver.connect(url, info);
			// Tables are created before the field is set, so a failure here returns null and
			// leaves connection unchanged.
			createTables(c);
			connection = c;
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs the schema's statements, skipping each CREATE TABLE whose table exists.
	 */
	static void createTables(Connection c) throws IOException, SQLException {
		String schema;
		try (InputStream in = App.class.getResourceAsStream("/org/dranovex/asaf/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Matches a statement that, after leading spaces, begins CREATE TABLE with an optional IF
		// NOT EXISTS and captures the table name; (?is) makes it case-insensitive and lets . span
		// lines.
		Pattern table = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+).*");
		try (Statement st = c.createStatement()) {
			// Line comments (-- to end of line) are stripped, then the text is split at each ';'.
			for (String sql : schema.replaceAll("(?m)--.*$", "").split(";")) {
				if (sql.trim().isEmpty())
					continue;
				Matcher m = table.matcher(sql);
				if (m.matches()) {
					// The name is looked up in upper case, as H2 stores unquoted names; e.g.
					// CREATE TABLE notes is skipped when NOTES exists.
					try (ResultSet rs = c.getMetaData().getTables(null, null, m.group(1).toUpperCase(), null)) {
						if (rs.next())
							continue;
					}
				}
				// Statements other than CREATE TABLE run on every call.
				st.execute(sql);
			}
		}
	}

	public synchronized void closeDBConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared even when close fails, so the next getDBConnection connects again.
			connection = null;
		}
	}

	private static void onEDT(Runnable r) {
		// On the event thread r runs directly, since invokeAndWait throws when called there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// Wraps both interruption and an exception thrown inside r.
			throw new IllegalStateException(e);
		}
	}
}
