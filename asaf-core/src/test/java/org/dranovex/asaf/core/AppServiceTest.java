/*
 * Runs an embedded Felix framework with a cache cleaned on first init, starts App as an activator
 * against its bundle context, and checks what App does as services come and go. An AppAction
 * registered with menu properties and an AppView become reachable through ASAF.getAction, the menu
 * bar and the dock controller, and unregistering them takes them away again. The test also reads
 * the peer file in the user's home and probes the UDP port it names, expecting the id back. The
 * finally block stops App before the framework, and the peer file must then be gone.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.task.Task;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The App as the core bundle's activator in a running framework: its service, the actions and views
 * it picks up as services come and go, and the answer to the launcher's single-instance probe.
 */
public class AppServiceTest {

	/**
	 * Does no work; only its registration and removal are checked.
	 */
	static class ToolAction extends AppAction {
		public Task<?, ?> processAction(ActionEvent e) {
			return null;
		}
	}

	static class EventView extends AppView {
		final List<String> calls = new ArrayList<String>();

		EventView() {
			super("eventView");
		}

		public void initView() {
			calls.add("init");
		}

		public void processEvent(PropertyChangeEvent e) {
			// Records each event as old=new and marks any call arriving off the event dispatch
			// thread, so the test can see that an event fired elsewhere is handed over to it.
			calls.add(e.getOldValue() + "=" + e.getNewValue() + (SwingUtilities.isEventDispatchThread() ? "" : " off EDT"));
		}
	}

	@Test
	public void startRegistersAppAndTracksActionsAndViews() throws Exception {
		Map<String, Object> config = new Hashtable<String, Object>();
		config.put("org.osgi.framework.storage", new File("target/felix-cache").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Felix felix = new Felix(config);
		felix.start();
		BundleContext ctx = felix.getBundleContext();
		App app = new App();
		app.start(ctx);
		try {
			ServiceReference<?> ref = ctx.getServiceReference("org.dranovex.asaf.core.App");
			// the launcher's EventHandler matches exactly this
			assertEquals("[org.dranovex.asaf.core.App]", ref.toString());
			assertSame(app, ctx.getService(ref));

			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("action.name", "tool");
			// The path has the form name#priority, as App.parseMenuPath splits it; a menu with the
			// text Tools is expected to appear for it.
			props.put("action.menu.path", "tools#500");
			props.put("action.menu.priority", 10);
			ToolAction action = new ToolAction();
			ServiceRegistration<?> actionReg = ctx.registerService(AppAction.class.getName(), action, props);
			EventView view = new EventView();
			ServiceRegistration<?> viewReg = ctx.registerService(AppView.class.getName(), view, null);
			// Waits for work queued on the event dispatch thread before the results are checked.
			flush();
			assertSame(action, ASAF.getAction("tool"));
			assertTrue(menuTexts(app).contains("Tools"));
			assertSame(view, app.getDockController().getSingleDockable("eventView"));

			// Fired from a fresh thread; the expected record has no off EDT mark, so the view must
			// receive the event on the event dispatch thread.
			new Thread(() -> ASAF.fireViewEvent("workItemChange", "w")).start();
			// The pause gives the thread time to fire its event before flush waits on the queue.
			Thread.sleep(300);
			flush();
			assertEquals("[init, workItemChange=w]", view.calls.toString());

			actionReg.unregister();
			viewReg.unregister();
			flush();
			assertNull(ASAF.getAction("tool"));
			assertFalse(menuTexts(app).contains("Tools"));
			assertNull(app.getDockController().getSingleDockable("eventView"));

			// single instance: the peer file names the id and the UDP port that answers with it
			List<String> peer = Files.readAllLines(new File(System.getProperty("user.home"), ".asaf/.peer").toPath());
			// Any single byte will do as the probe; the reply must equal the first line of the
			// peer file, the port being its second line.
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setSoTimeout(5000);
				socket.send(new DatagramPacket(new byte[] { 0 }, 1, InetAddress.getLocalHost(), Integer.parseInt(peer.get(1))));
				DatagramPacket answer = new DatagramPacket(new byte[64], 64);
				socket.receive(answer);
				assertEquals(peer.get(0), new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
			}
		} finally {
			app.stop(ctx);
			felix.stop();
			felix.waitForStop(10000);
		}
		// Stopping App has deleted the peer file.
		assertFalse(new File(System.getProperty("user.home"), ".asaf/.peer").exists());
	}

	private static List<String> menuTexts(App app) {
		List<String> texts = new ArrayList<String>();
		JMenuBar bar = app.getMainFrame().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			texts.add(((JMenu) bar.getMenu(i)).getText());
		return texts;
	}

	/**
	 * Two empty invokeAndWait calls: the first returns once everything queued before it has run,
	 * the second also covers tasks those queued in turn.
	 */
	static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
