/*
 * Runs the mod in separate server JVMs and checks what each run leaves behind: its exit code, its
 * console.log, its crash reports, and its world and backup files. TestServer.startChild starts
 * each JVM in a fresh folder and writes the mod config there before starting. The test types
 * console lines into the child's stdin, then waits through TestServer.awaitExit, which kills the
 * child and fails the test after 60 s. The watchdog tests set a 1 s max tick time, so the 3.5 s
 * tick in WatchdogChild trips the watchdog unless it is extended. The relaunch test finds and ends
 * the relaunched server itself.
 */
package com.garmelix.anticrashy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs that end the server process, each run in a server JVM of its own. */
class ServerProcessTest {

    private static Path dir(String name) throws IOException {
        // The nanoTime suffix gives every test and run its own folder, so files from an earlier
        // run are never read. The path is absolute because it is also put into the child's command
        // line as -Dtest.dir, and relaunched matches on that text.
        Path dir = Path.of("process", name + "-" + System.nanoTime()).toAbsolutePath();
        return Files.createDirectories(dir);
    }

    private static String console(Path dir) throws IOException {
        // The child's stdout and stderr are both redirected into this file.
        return Files.readString(dir.resolve("console.log"));
    }

    /** Types the lines at the server's console. */
    private static void type(Process server, String lines) throws IOException {
        server.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        // Without the flush, typed lines can stay buffered in this JVM and never reach the child's
        // console.
        server.getOutputStream().flush();
    }

    @Test
    void startLoadsTheModAnswersTheConsoleAndStops() throws Exception {
        Path dir = dir("start");
        Process server = TestServer.startChild(dir, TestServer.CONFIG, "net.minecraft.server.Main");
        // Help is typed with a leading slash; the help header asserted below shows that this form
        // runs too.
        type(server, "anticrashy status\n/anticrashy help\nstop\n");
        // Exit code 0 means the stop command shut the server down normally.
        assertEquals(0, TestServer.awaitExit(server, 60));
        String log = console(dir);
        assertTrue(log.contains("[AntiCrashy] Loaded - server crash quarantine active"), log);
        // Safe Restart: false follows from enableSafeRestart = false in TestServer.CONFIG.
        assertTrue(log.contains("Countermeasures: true, Thread Interrupt: true, Safe Restart: false"), log);
        assertTrue(log.contains("[AntiCrashy] Tick monitor started, shutdown hook installed"), log);
        assertTrue(log.contains("Thresholds: warn=30000ms, critical=120000ms, intervention=60000ms, emergency=300000ms"), log);
        // The section-sign colour code stays in the text written to the console.
        assertTrue(log.contains("Monitor: \u00a7aACTIVE"), log);
        assertTrue(log.contains("=== AntiCrashy Commands ==="), log);
        assertTrue(log.contains("[AntiCrashy] Tick monitor stopped"), log);
        // This line is logged on stop even though no restart was scheduled in this test.
        assertTrue(log.contains("[AntiCrashy] Scheduled restart cancelled"), log);
        // level.dat shows that the world was saved before the process ended.
        assertTrue(Files.exists(dir.resolve("world/level.dat")));
    }

    @Test
    void watchdogEndsALongTickWithTheModsCrashDetailsAndBackup() throws Exception {
        Path dir = dir("watchdog");
        // A 1000 ms limit is well below the 3500 ms tick that WatchdogChild runs, so the watchdog
        // fires.
        Files.writeString(dir.resolve("server.properties"), "max-tick-time=1000\n");
        Process server = TestServer.startChild(dir, TestServer.CONFIG + "[backup]\nbackupOnCrash = true\n", WatchdogChild.class.getName());
        // Exit code 1 is the watchdog ending the process, not a normal stop.
        assertEquals(1, TestServer.awaitExit(server, 60));
        // A since of 0 accepts any file; the folder is new, so only this run's reports are there.
        Path report = TestServer.newestFile(dir.resolve("crash-reports"), "crash-", 0);
        String text = Files.readString(report);
        assertTrue(text.contains("Description: Watching Server"), text);
        assertTrue(text.contains("AntiCrashy Thread Count: "), text);
        assertTrue(text.contains("AntiCrashy Thread States: {"), text);
        assertTrue(text.contains("AntiCrashy Mitigating: false"), text);
        assertTrue(text.contains("AntiCrashy Main Thread Stack (top 20): \n    at java.base@"), text);
        // Thread.sleep called from TestServer.sleep shows the stack was captured during the long
        // tick.
        assertTrue(text.contains("/java.lang.Thread.sleep(Native Method)\n    at app//com.garmelix.anticrashy.TestServer.sleep"), text);
        Path backup = TestServer.newestFile(dir.resolve("backups/anticrashy"), "crash_", 0);
        // server.properties in the backup shows that the server folder was copied at the crash.
        assertTrue(Files.exists(backup.resolve("server.properties")));
    }

    @Test
    void extendedWatchdogLetsTheLongTickFinish() throws Exception {
        Path dir = dir("watchdog-extended");
        Files.writeString(dir.resolve("server.properties"), "max-tick-time=1000\n");
        // The extended argument makes WatchdogChild call Countermeasures.resetWatchdogTimer before
        // the long tick.
        Process server = TestServer.startChild(dir, TestServer.CONFIG, WatchdogChild.class.getName(), "extended");
        assertEquals(0, TestServer.awaitExit(server, 60));
        // If the watchdog had fired, a crash-reports folder would exist.
        assertFalse(Files.exists(dir.resolve("crash-reports")), console(dir));
        assertTrue(console(dir).contains("Stopping server"));
    }

    @Test
    void restartCommandSavesAndEndsTheProcessAfterItsDelay() throws Exception {
        Path dir = dir("restart");
        Process server = TestServer.startChild(dir, TestServer.CONFIG, "net.minecraft.server.Main");
        // The clock starts before typing, so the measured time covers the whole restart delay.
        long start = System.currentTimeMillis();
        // The cancelled restart is dropped, so only the second one's delay counts.
        type(server, "anticrashy restart 5\nanticrashy cancel\nanticrashy restart 8\n");
        assertEquals(0, TestServer.awaitExit(server, 60));
        assertTrue(System.currentTimeMillis() - start >= 8000);
        String log = console(dir);
        // The cancelled schedule is still logged when it is made.
        assertTrue(log.contains("Scheduling restart in 5 seconds"), log);
        assertTrue(log.contains("PERFORMING SAFE SERVER RESTART"), log);
        // The Server thread tag shows that the world save ran on the server thread.
        assertTrue(log.contains("[Server thread] INFO SafeRestartHandler - [AntiCrashy] Worlds saved"), log);
        assertTrue(Files.exists(dir.resolve("world/level.dat")));
    }

    @Test
    void shutdownHookRelaunchesTheServerWhileSafeRestartIsOn() throws Exception {
        Path dir = dir("relaunch");
        Process server = TestServer.startChild(dir, TestServer.CONFIG.replace("enableSafeRestart = false", "enableSafeRestart = true"),
            BootstrapChild.class.getName(), "--launchTarget", "server", "nogui");
        // The finally block ends any relaunched server even if an assertion fails, because a
        // relaunched server is not the Process started here.
        try {
            awaitConsole(dir, "Done!", 1);
            // The relaunched server reads this config, so it does not relaunch again.
            Files.writeString(dir.resolve("config/anticrashy-common.toml"), TestServer.CONFIG);
            type(server, "stop\n");
            // The original child still exits with 0 after starting the relaunch.
            assertEquals(0, TestServer.awaitExit(server, 60));
            assertTrue(console(dir).contains("JVM SHUTDOWN DETECTED - RELAUNCHING SERVER"));
            // A second Done! in the same console.log shows the relaunched server writes to the
            // same file.
            awaitConsole(dir, "Done!", 2);
            // By now the original child has exited, so exactly one match means one relaunch and no
            // second one.
            assertEquals(1, relaunched(dir).size());
            // The relaunch starts through the same launch class, with the same program arguments.
            awaitConsole(dir, "Bootstrap started with: --launchTarget server nogui", 2);
        } finally {
            for (ProcessHandle process : relaunched(dir)) {
                process.destroy();
                // get throws if the process has not ended within 30 s.
                process.onExit().get(30, TimeUnit.SECONDS);
            }
        }
    }

    /** The server processes started in dir, the relaunched one among them. */
    private static List<ProcessHandle> relaunched(Path dir) {
        // When the OS does not expose a command line, the empty string means that process is not
        // matched.
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-Dtest.dir=" + dir)).toList();
    }

    private static void awaitConsole(Path dir, String text, int times) throws Exception {
        // Pattern.quote makes the text match literally. The limit of -1 keeps trailing empty
        // pieces, so n occurrences always give n + 1 pieces. For example, with times 2 and two
        // Done! lines, there are 3 pieces and the polling stops. Polling lasts at most 300 × 100
        // ms = 30 s.
        for (int i = 0; i < 300 && console(dir).split(Pattern.quote(text), -1).length <= times; i++) {
            Thread.sleep(100);
        }
        // The check needs exactly times occurrences, so an extra occurrence fails the test as
        // well.
        assertEquals(times + 1, console(dir).split(Pattern.quote(text), -1).length, console(dir));
    }
}
