/*
 * Starts the desktop application by launching an OSGi framework (Felix) after checking the Java
 * runtime, refusing a second instance, and pruning the module cache under the user's .asaf
 * directory. main builds the framework configuration with three auto-install groups of bundles,
 * registers eventHandler as listener, deploys the bundles, then starts the framework and starts it
 * again each time it stops for an update. A tray icon shows or hides the main window or exits;
 * both reach the running main service through eventHandler by reflection. The shared static
 * framework is stopped by either the shutdown hook or the tray Exit action.
 */
package org.dranovex.asaf;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class DranovexLauncher {

    public static final String VERSION = "1.0.53.3";
    /**
     * Root of every other path below; for a user home of /home/u it is /home/u/.asaf.
     */
    public static final String ASAF_USER_HOME = System.getProperty("user.home") + File.separator + ".asaf";
    /**
     * Used as the framework storage, so the -clean and version-upgrade cleanup in main act on the
     * framework's own bundle cache.
     */
    public static final String CACHE_DIR = ASAF_USER_HOME + File.separator + ".modules-cache";
    public static final String LAYOUT_FILE = ASAF_USER_HOME + File.separator + "perspectives.xml";
    /**
     * Holds the launcher version recorded at the last cache cleanup; main compares its first line
     * against VERSION.
     */
    public static final String VERSION_ID = ASAF_USER_HOME + File.separator + ".version";
    /**
     * Read by isRunning to locate a possibly running instance.
     */
    public static final String PEER_ID = ASAF_USER_HOME + File.separator + ".peer";

    private final static ImageIcon LOGO = new ImageIcon(DranovexLauncher.class.getResource("logo.png"));
    /**
     * Shared by main, reinitFramework, the shutdown hook and the tray Exit action; null until main
     * creates it, which is why the hook checks it.
     */
    private static Framework framework = null;
    /**
     * Set only by initSystemTray; main removes it from the tray before exiting when it is
     * non-null.
     */
    private static TrayIcon trayIcon;
    private static SplashScreen splash = new SplashScreen();
    /**
     * Registered as bundle, framework and service listener; canExit and getMainFrame ask it for
     * the main service.
     */
    private static EventHandler eventHandler = new EventHandler();

    public static void main(String[] args) throws Exception {
        // Both checks run before the splash, so a rejected launch exits without showing it.
        if (invalidJRE()) {
            System.exit(1);
        }
        if (isRunning()) {
            System.exit(1);
        }

        splash.showSplash();

        // delete the old module cache files
        File file = new File(CACHE_DIR);
        // With no cache directory there is nothing to clean, so the version file is not written on
        // a first run either.
        if (file.isDirectory()) {
            // -clean removes the saved layout and the whole cache and skips the version check,
            // leaving VERSION_ID unchanged.
            if (Arrays.asList(args).contains("-clean")) {
                new File(LAYOUT_FILE).delete();
                deleteDirectory(file);
            } else {
                boolean outdated = false;
                File idFile = new File(VERSION_ID);
                if (idFile.isFile()) {
                    String version = readLine(idFile, 1);
                    if (Version.parseVersion(version).compareTo(Version.parseVersion(VERSION)) < 0) {
                        outdated = true;
                    }
                } else {
                    outdated = true;
                }
                if (outdated) {
                    // to delete some old file cache
                    deleteOldModule();
                    updateVersionFile();
                }
            }
        }

        // check the command line arguments
        if (Arrays.asList(args).contains("-debug")) {
            // With -debug the standalone flags are left unset and all system properties are
            // printed.
            System.getProperties().list(System.out);
        } else {
            System.setProperty("asaf.standalone", "true");
            System.setProperty("asaf.dranovex", "true");
        }

        // Takes effect only with exactly four arguments, "--bootstrap", id, ip and port; adding
        // -debug or -clean changes the length and skips these overrides.
        if (args.length == 4 && args[0].equals("--bootstrap")) {
            System.setProperty("asaf.p2p.super.id", args[1]);
            System.setProperty("asaf.p2p.super.ip", args[2]);
            System.setProperty("asaf.p2p.super.port", args[3]);
        }

        // With a single-jar class path such as /opt/asaf/asaf.jar this is /opt/asaf; when the
        // parent is missing or not a directory the working directory is used instead.
        File jarFilePath = new File(System.getProperty("java.class.path")).getParentFile();
        String absolutePath = System.getProperty("user.dir");
        if (jarFilePath != null && jarFilePath.isDirectory()) {
            absolutePath = jarFilePath.getAbsolutePath();
        }
        // Example: C:\My Apps becomes C:/My+Apps, the form used in the file: locations below.
        String path = absolutePath.replace('\\', '/').replace(' ', '+');

        String bundles = "file:modules/org.apache.felix.bundlerepository-2.0.6.jar file:modules/org.apache.felix.scr-2.0.2.jar" +
                " file:modules/org.apache.felix.log-1.0.1.jar file:modules/org.osgi.enterprise-5.0.0.jar" +
                " file:modules/log4j-1.2.17.jar file:modules/slf4j-api-1.7.7.jar" +
                " file:modules/docking-frames-1.1.2.p15.jar file:modules/h2-1.3.176.jar" +
                " file:modules/c3p0-0.9.2.1.jar file:modules/quartz-2.2.1.jar" +
                " file:modules/rhino-1.7.0.R4.jar file:modules/biz.aQute.bnd-2.4.0.jar file:modules/l2fprod-common-9.2.0.2.jar" +
                " file:modules/weupnp-0.1.3.jar file:modules/apache-ant-1.9.4.jar file:modules/rsyntaxtextarea-2.5.6.jar" +
                " file:modules/org.dranovex.asaf.core.jar file:modules/org.dranovex.asaf.base.jar" +
                " file:modules/org.dranovex.asaf.p2p.jar file:modules/asaf.module.examples.ws.jar" +
                " file:modules/slf4j-log4j12-1.7.7.jar";
        String modules = "file:modules/org.dranovex.asaf.admin.jar file:modules/org.dranovex.asaf.editor.jar" +
                " file:modules/org.dranovex.asaf.build-systems.jar";
        String bpmn = "file:modules/org.dranovex.asaf.bpmn-model.jar file:modules/org.dranovex.asaf.ws-test.jar" +
                " file:modules/org.dranovex.asaf.bpmn-graph.jar file:modules/org.dranovex.asaf.bpmn-viewer.jar" +
                " file:modules/org.dranovex.asaf.bpmn-editor.jar file:modules/org.dranovex.asaf.bpmn-engine.jar";

        // Prefixes every relative entry, so file:modules/x.jar becomes
        // file:/opt/asaf/modules/x.jar.
        bundles = bundles.replaceAll("modules/", path + "/modules/");
        modules = modules.replaceAll("modules/", path + "/modules/");
        bpmn = bpmn.replaceAll("modules/", path + "/modules/");

        Map config = new HashMap();
        // Exposes these JDK packages through the system bundle so bundles can import them.
        config.put("org.osgi.framework.system.packages.extra",
                "com.sun.tools.javac,com.sun.tools.javadoc,com.sun.tools.javah,"
                        + "com.sun.management,com.sun.tools.attach,"
                        + "com.sun.xml.internal.bind.v2.runtime.reflect.opt,"
                        + "sun.awt.shell,sun.swing,sun.jvmstat.monitor,sun.management,"
                        + "sun.net.util,sun.rmi.server,sun.rmi.transport,sun.nio.ch,"
                        + "sun.misc,org.w3c.dom.html");
        config.put("org.osgi.framework.storage", CACHE_DIR);
        // The framework rises to start level 5 while bundles default to level 3.
        config.put("org.osgi.framework.startlevel.beginning", "5");
        config.put("felix.startlevel.bundle", "3");
        // Make sure these following modules are always auto installed and auto started
        config.put("felix.auto.install.1", bundles);
        // Cuts off the last entry, so slf4j-log4j12 is installed but not auto-started, unlike
        // groups 2 and 3 where every listed bundle is started.
        config.put("felix.auto.start.1", bundles.substring(0, bundles.lastIndexOf(" file:")));
        config.put("felix.auto.install.2", modules);
        config.put("felix.auto.start.2", modules);
        config.put("felix.auto.install.3", bpmn);
        config.put("felix.auto.start.3", bpmn);

        // Runs on every VM exit, including the System.exit calls in main; waitForStop(0) waits
        // without a time limit and errors are ignored during shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread("ASAF Shutdown Hook") {
            @Override
            public void run() {
                try {
                    if (framework != null) {
                        framework.stop();
                        framework.waitForStop(0);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        ServiceLoader<FrameworkFactory> sl = ServiceLoader.load(FrameworkFactory.class);
        Iterator<FrameworkFactory> i = sl.iterator();
        // Takes the first FrameworkFactory found on the class path; next() throws if there is
        // none.
        FrameworkFactory ff = i.next();
        try {
            // An init failure goes to reinitFramework, which stops the framework, prunes
            // file-installed bundle caches and initialises again.
            framework = ff.newFramework(config);
            framework.init();
        } catch (Exception e) {
            reinitFramework();
        }

        // Stays null on the first pass of the loop so the splash already shown is not shown twice.
        FrameworkEvent event = null;

        // Listeners are added after init and before AutoProcessor so the installation events are
        // seen.
        framework.getBundleContext().addBundleListener(eventHandler);
        framework.getBundleContext().addFrameworkListener(eventHandler);
        framework.getBundleContext().addServiceListener(eventHandler);

        // Handle any automatic bundle deployment
        try {
            // Installs and starts bundles from the felix.auto.* keys; a failure is retried once
            // after reinitFramework, and a second failure leaves main.
            AutoProcessor.process(config, framework.getBundleContext());
        } catch (Exception e) {
            reinitFramework();
            AutoProcessor.process(config, framework.getBundleContext());
        }

        // Without tray support trayIcon stays null and the window cannot be toggled or exited from
        // the tray.
        if (SystemTray.isSupported()) {
            initSystemTray();
        }

        // restart the framework as long as it stopped for an update
        do {
            if (event != null) {
                // Only restarts after an update reach here, so the splash returns while bundles
                // reload.
                splash.showSplash();
            }
            // Returns STOPPED_UPDATE after an update restart request and loops; any other stop
            // type, such as the tray Exit, ends the loop.
            framework.start();

            // Wait for framework to stop to exit the VM.
            event = framework.waitForStop(0);
        } while (event.getType() == FrameworkEvent.STOPPED_UPDATE);
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        // Runs the shutdown hook, whose stop is harmless here because the framework has already
        // stopped.
        System.exit(0);
    }

    /**
     * Stops and waits before deleting so the cache directories are not in use, then initialises
     * again on the same framework object.
     */
    private static void reinitFramework() throws Exception {
        framework.stop();
        framework.waitForStop(0);
        // to delete some old file cache first
        deleteOldModule();
        framework.init();
    }

    private static boolean invalidJRE() {
        // The specification version is parsed as a number: "1.5" gives 1.5 and aborts, while "1.8"
        // or "11" passes.
        if (Double.valueOf(System.getProperty("java.specification.version")) < 1.6) {
            JOptionPane.showMessageDialog(null,
                    "The current Java version is not supported. ASAF should be running under JDK 1.6 (at least)",
                    "Java Version Not Supported",
                    JOptionPane.WARNING_MESSAGE);
            return true;
        }
        // Runtimes other than OpenJDK never abort here.
        int n = JOptionPane.NO_OPTION;
        String runtime = System.getProperty("java.runtime.name", "");
        if (runtime.startsWith("OpenJDK")) {
            n = JOptionPane.showConfirmDialog(null,
                    "An incompatible Java version has been detected which has been reported to cause strange bugs.\n" +
                            "Please install the latest release of the Oracle Java SE Runtime Environment (JRE) from:\n" +
                            "http://java.oracle.com or if it is already installed, make sure it is used.\n" +
                            "Aborting now?",
                    "Java Version Incompatible",
                    JOptionPane.YES_NO_OPTION);
        }
        // "Yes" corresponds to aborting
        return n == JOptionPane.YES_OPTION;
    }

    /**
     * Used to pick the tray icon size.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * Used to place the tray popup at the pointer position.
     */
    public static boolean isMacOS() {
        return System.getProperty("os.name").startsWith("Mac OS");
    }

    /**
     * Overwrites the file with VERSION; errors are ignored, so a failed write only means the
     * cleanup repeats on the next launch.
     */
    private static void updateVersionFile() {
        try {
            FileOutputStream fos = new FileOutputStream(DranovexLauncher.VERSION_ID);
            fos.write(VERSION.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * A free port means no instance; on a busy port a reply of "no" (nothing received or an error)
     * or of the stored id counts as running, and any other reply means something else owns the
     * port. Example: id "p1", port 9000 busy, reply "p1" aborts the launch.
     */
    private static boolean isRunning() {
        if (new File(PEER_ID).isFile()) {
            String[] peerInfo = readPeerInfo();
            // The peer file holds the id on its first line and the port on its second. A file
            // without them names no running peer.
            int port;
            try {
                port = Integer.parseInt(peerInfo[1]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                return false;
            }
            if (isPortInUse(port)) {
                String response = getPeerResponse(port);
                if (response.equals("no") || response.equals(peerInfo[0])) {
                    JOptionPane.showMessageDialog(null,
                            "Another instance of the application is already running.",
                            "Application already running",
                            JOptionPane.WARNING_MESSAGE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends one zero byte to the local host on peerPort and waits up to 6000 ms for a reply of at
     * most 64 bytes; any exception, including the timeout, yields "no".
     */
    private static String getPeerResponse(int peerPort) {
        String result = "";
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(6000);
            byte[] sendData = {0};
            // Send something to the peer to check
            final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getLocalHost(), peerPort);
            socket.send(sendPacket);
            // Now retrieve the response
            byte[] recvBuf = new byte[64];
            final DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(receivePacket);
            // Decodes only the received length with the platform default charset.
            result = new String(receivePacket.getData(), 0, receivePacket.getLength());
        } catch (Exception e) {
            result = "no";
        } finally {
            // Now finish getting peer data
            socket.close();
        }
        return result;
    }

    /**
     * Returns every line of PEER_ID; on a read error it returns the lines read so far, possibly
     * none, which isRunning handles through its index check.
     */
    private static String[] readPeerInfo() {
        String line;
        List<String> list = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PEER_ID));
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            reader.close();
        } catch (IOException ioe) {
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Binds TCP and then UDP on the port; if either bind fails the port counts as in use. The
     * finally block closes both so the probe itself does not hold the port.
     */
    private static boolean isPortInUse(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ds = new DatagramSocket(port);
        } catch (IOException e) {
            return true;
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }

        return false;
    }

    /**
     * Returns the 1-based line; readLine(f, 2) reads two lines. A file with fewer lines or a read
     * error gives "".
     */
    private static String readLine(File file, int line) {
        String info = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            info = reader.readLine();
            while (line > 1) {
                info = reader.readLine();
                line--;
            }
            reader.close();
            if (info == null) {
                info = "";
            }
        } catch (IOException ioe) {
            info = "";
        }
        return info;
    }

    /**
     * Scans bundle cache directories other than bundle0 and removes those whose bundle.info second
     * line starts with file:, the same form as the auto-install locations built in main.
     */
    private static void deleteOldModule() {
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().startsWith("bundle") && !file.getName().equals("bundle0");
            }
        };
        for (File bundlefile : new File(CACHE_DIR).listFiles(fileFilter)) {
            File bundleinfofile = new File(bundlefile.getAbsolutePath() + File.separator + "bundle.info");
            if (readLine(bundleinfofile, 2).startsWith("file:")) {
                deleteDirectory(bundlefile);
            }
        }
    }

    /**
     * Deletes children depth first, then the directory itself; a null or missing directory is
     * ignored and failed deletes are not reported.
     */
    private static void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    private static void initSystemTray() {
        SystemTray tray = SystemTray.getSystemTray();
        Image image;
        if (isWindows()) {
            image = LOGO.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        } else {
            image = LOGO.getImage().getScaledInstance(24, 24, Image.SCALE_SMOOTH);
        }
        // Tooltip text shown over the tray icon.
        trayIcon = new TrayIcon(image, "Dranovex-4.0.44", null);

        // use MouseListener instead of ActionListener for both Left and Right click
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // A right-click (BUTTON3) opens the Exit menu; any other button toggles the main
                // window.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(new AbstractAction("Exit") {
                        private static final long serialVersionUID = -5305841899507627641L;

                        public void actionPerformed(ActionEvent e) {
                            try {
                                // The main service can veto exit; otherwise stopping the framework
                                // makes main's waitForStop return, the loop end and the VM exit.
                                if (!canExit()) {
                                    return;
                                }
                                System.setProperty("asaf.shutdown.mode", "0");
                                framework.stop();
                            } catch (BundleException be) {
                                be.printStackTrace();
                            }
                        }
                    });
                    // On macOS the popup is placed at the global pointer position; elsewhere the
                    // tray event coordinates are used.
                    if (isMacOS()) {
                        popup.setLocation((int) MouseInfo.getPointerInfo().getLocation().getX(),
                                (int) MouseInfo.getPointerInfo().getLocation().getY());
                    } else {
                        popup.setLocation(e.getX(), e.getY());
                    }
                    // The popup is its own invoker so it can be shown without a parent component.
                    popup.setInvoker(popup);
                    popup.setVisible(true);
                    e.consume();
                } else {
                    // Does nothing while no main service is registered or it returns no frame;
                    // showing also brings the frame to the front.
                    JFrame frame = getMainFrame();
                    if (frame != null) {
                        if (frame.isVisible()) {
                            frame.setVisible(false);
                        } else {
                            frame.setVisible(true);
                            frame.toFront();
                        }
                    }
                }
            }
        });
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.err.println(e);
        }
    }

    /**
     * Calls a public no-argument canExit on the main service by reflection; no service or any
     * reflection failure allows the exit.
     */
    public static boolean canExit() {
        Object mainService = eventHandler.getMainService();
        if (mainService != null) {
            try {
                Method method = mainService.getClass().getMethod("canExit");
                return (Boolean) method.invoke(mainService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument getMainFrame on the main service by reflection; returns null when
     * no service exists or the call or cast fails.
     */
    private static JFrame getMainFrame() {
        JFrame frame = null;
        Object mainService = eventHandler.getMainService();
        if (mainService != null) {
            try {
                Method method = mainService.getClass().getMethod("getMainFrame");
                frame = (JFrame) method.invoke(mainService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frame;
    }
}
