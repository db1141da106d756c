/*
 * Checks how the launcher treats its module cache, its peer file and its version file, and that
 * the splash screen's close signal holds. Three cases reach private static methods through
 * reflection, and one runs a full start. The bundle helper builds cache folders in the layout the
 * launcher reads, and the cases then look at what is left on disk. The last case runs main on its
 * own thread and polls the version file, so it depends on the launcher writing that file.
 */
package org.dranovex.asaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The module-cache rules the launcher's start rests on. Surefire points user.home under target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start's splash timer runs last, beside no other case
public class DranovexLauncherTest {

    private static final File CACHE = new File(DranovexLauncher.CACHE_DIR);

    /**
     * Makes the named cache folder and, unless location is null, a bundle.info whose second line
     * is the location. A null location leaves a folder with no info file.
     */
    private static File bundle(String name, String location) throws IOException {
        File dir = new File(CACHE, name);
        dir.mkdirs();
        if (location != null) {
            FileWriter writer = new FileWriter(new File(dir, "bundle.info"));
            writer.write("1\n" + location + "\n");
            writer.close();
        }
        return dir;
    }

    @Test
    public void cleanUpRemovesOnlyBundlesInstalledFromFiles() throws Exception {
        // Only the non-system bundle with a file: location is expected to go. The system jar, the
        // http bundle and the folder without bundle.info must stay.
        File system = bundle("bundle0", "file:/opt/app/modules/system.jar");
        File fromFile = bundle("bundle1", "file:/opt/app/modules/a.jar");
        File fromUrl = bundle("bundle2", "http://localhost/b.jar");
        File withoutInfo = bundle("bundle3", null);

        Method deleteOldModule = DranovexLauncher.class.getDeclaredMethod("deleteOldModule");
        deleteOldModule.setAccessible(true);
        deleteOldModule.invoke(null);

        assertTrue(system.isDirectory());
        assertFalse(fromFile.exists());
        assertTrue(fromUrl.isDirectory());
        assertTrue(withoutInfo.isDirectory());
    }

    @Test
    public void closeSignalOutlastsProgressOfLaterEvents() {
        // Progress reported after the close must not replace the -1 that the close leaves.
        SplashScreen.closeSplash();
        SplashScreen.increaseProgress(1);
        assertEquals(-1, SplashScreen.getProgress());
    }

    @Test
    public void peerFileWithoutIdAndPortNamesNoRunningInstance() throws Exception {
        File peer = new File(DranovexLauncher.PEER_ID);
        peer.getParentFile().mkdirs();
        Method isRunning = DranovexLauncher.class.getDeclaredMethod("isRunning");
        isRunning.setAccessible(true);
        try {
            // Neither a lone id line nor a two-line file may be taken as a running instance.
            Files.write(peer.toPath(), "id\n".getBytes());
            assertFalse((Boolean) isRunning.invoke(null));
            Files.write(peer.toPath(), "id\nport\n".getBytes());
            assertFalse((Boolean) isRunning.invoke(null));
        } finally {
            peer.delete();
        }
    }

    @Test(timeout = 60000)
    public void outdatedVersionFileTriggersTheCleanUp() throws Exception {
        File fromFile = bundle("bundle7", "file:/opt/app/modules/c.jar");
        File versionFile = new File(DranovexLauncher.VERSION_ID);
        Files.write(versionFile.toPath(), "1.0.0".getBytes());
        // Not an OpenJDK runtime name, so the start asks no question.
        System.setProperty("java.runtime.name", "Test Runtime");

        // main runs on a daemon thread, so a start that never returns cannot keep the test JVM
        // alive; its exceptions are dropped.
        Thread launcher = new Thread(() -> {
            try {
                DranovexLauncher.main(new String[0]);
            } catch (Exception ignored) {
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        // Polls every 50 ms until the launcher has written its own version. The 60-second timeout
        // bounds this wait, and the check below relies on the cleanup having finished by then.
        while (!DranovexLauncher.VERSION.equals(new String(Files.readAllBytes(versionFile.toPath())))) {
            Thread.sleep(50);
        }
        assertFalse(fromFile.exists());
        assertEquals(DranovexLauncher.VERSION, new String(Files.readAllBytes(versionFile.toPath())));
    }
}
