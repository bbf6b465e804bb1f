/*
 * Drives each /anticrashy subcommand through TestServer.command and checks three things: the reply
 * text, the files written under logs/anticrashy and the backup folders, and the Config fields and
 * handler state the commands change. Tests change static Config fields either directly or through
 * the config subcommand. restore reloads the configuration after each test, so no change carries
 * into the next. Several tests read only the log written after a TestServer.mark() index, so
 * earlier output cannot satisfy their checks.
 */
package com.garmelix.anticrashy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each /anticrashy subcommand as typed at the server console. */
class CommandsTest {
    private static final Path DUMPS = Path.of("logs", "anticrashy");

    /**
     * Runs after every test, failed ones included, because Config is static and shared by every
     * test in the run.
     */
    @AfterEach
    void restore() {
        Config.reload();
    }

    @Test
    void reportsAnswer() throws Exception {
        assertTrue(TestServer.command("anticrashy status").contains("\u00a76=== AntiCrashy Status ===\n\u00a77Monitor: \u00a7aACTIVE"));
        // The slash-prefixed form is accepted as well as the bare form used elsewhere.
        assertTrue(TestServer.command("/anticrashy help").contains("\u00a77/anticrashy interrupt <thread> \u00a7- Interrupt a thread"));
        assertTrue(TestServer.command("anticrashy connections").contains("=== Connection Protection ===\nEnabled: true"));
        assertTrue(TestServer.command("anticrashy backup status").contains("=== Auto Backup ===\nEnabled: true\nDirectory: backups/anticrashy"));
        assertTrue(TestServer.command("anticrashy scheduled_restart status").contains("=== Scheduled Restart ===\nEnabled: false"));
    }

    @Test
    void unknownAndIncompleteCommandsAreRefused() throws Exception {
        assertTrue(TestServer.command("anticrashy bogus").contains("ERROR CommandSourceStack - Unknown or incomplete command: anticrashy bogus"));
        // A subcommand missing its required argument is refused in the same way as an unknown one.
        assertTrue(TestServer.command("anticrashy profile").contains("Unknown or incomplete command: anticrashy profile"));

        // A player without operator rights does not reach the tree.
        MinecraftServer server = TestServer.get();
        int from = TestServer.mark();
        TestServer.onServerThread(() -> {
            // Permission level 0 is a source without operator rights; the log shows the dispatcher
            // treating the command as unknown instead of running it.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withPermission(0), "anticrashy config maxBackups 7");
            return null;
        });
        assertTrue(TestServer.log().substring(from).contains("Unknown or incomplete command: anticrashy config maxBackups 7"));
        // 10 is the reloaded value, which shows the refused command did not set 7.
        assertEquals(10, Config.maxBackups);
    }

    @Test
    void dumpWritesAThreadDumpAndADiagnostic() throws Exception {
        long start = System.currentTimeMillis();
        String reply = TestServer.command("anticrashy dump");
        assertTrue(reply.contains("Dump saved to logs/anticrashy/"), reply);
        String dump = Files.readString(TestServer.newestFile(DUMPS, "thread-dump_command-dump_", start));
        assertTrue(dump.contains("\"Server thread\" #") && dump.contains("<<<< MAIN THREAD"), dump);
        String diagnostic = Files.readString(TestServer.newestFile(DUMPS, "crash-diagnostic_", start));
        assertTrue(diagnostic.contains("Server Version: 1.21.1\nTick Number: "), diagnostic);
    }

    @Test
    void interruptWakesTheNamedThreadAndRefusesAnUnknownOne() throws Exception {
        // The thread sleeps 30 s, so ending within the 5 s join shows that the interrupt woke it.
        Thread sleeper = new Thread(() -> TestServer.sleep(30_000), "sleepy-test-thread");
        sleeper.start();
        String reply = TestServer.command("anticrashy interrupt sleepy-test-thread");
        sleeper.join(5_000);
        assertFalse(sleeper.isAlive());
        assertTrue(reply.contains("Interrupted thread: sleepy-test-thread"), reply);
        assertTrue(TestServer.command("anticrashy interrupt no-such-thread").contains("\u00a7cThread not found: no-such-thread"));
    }

    @Test
    void configSetsTheFieldRefusesBadInputAndSuggestsKeys() throws Exception {
        // Everything after the key is taken as the value, spaces and comma included.
        String reply = TestServer.command("anticrashy config warningMessage Slow tick, hold on");
        assertEquals("Slow tick, hold on", Config.warningMessage);
        assertTrue(reply.contains("Config updated: warningMessage = Slow tick, hold on"), reply);
        TestServer.command("anticrashy config warningThresholdMs 4321");
        assertEquals(4321, Config.warningThresholdMs);
        assertTrue(TestServer.command("anticrashy config noSuchKey 1").contains("\u00a7cUnknown config key: noSuchKey"));
        // A non-number is refused with the parse error's message. The check after it shows that
        // neither refusal disturbed warningThresholdMs.
        assertTrue(TestServer.command("anticrashy config maxBackups lots").contains("\u00a7cInvalid value: For input string: \"lots\""));
        assertEquals(4321, Config.warningThresholdMs);

        MinecraftServer server = TestServer.get();
        // Completion after a partial key offers only the keys that begin with it, here the three
        // warning settings in this order.
        List<String> keys = server.getCommands().getDispatcher()
            .getCompletionSuggestions("anticrashy config warn", server.createCommandSourceStack()).get().getList();
        assertEquals(List.of("warningThresholdMs", "warningMessage", "warningCooldownTicks"), keys);
        // The same completion works one level up, for subcommand names.
        List<String> subcommands = server.getCommands().getDispatcher()
            .getCompletionSuggestions("anticrashy pro", server.createCommandSourceStack()).get().getList();
        assertEquals(List.of("profile"), subcommands);
    }

    @Test
    void restartRefusesADelayOutOfRangeAndCancels() throws Exception {
        // The command parser bounds the delay to 5..300 seconds and rejects 4, 301 and a word
        // before any restart is scheduled.
        assertTrue(TestServer.command("anticrashy restart 4").contains("Integer must not be less than 5, found 4"));
        assertTrue(TestServer.command("anticrashy restart 301").contains("Integer must not be more than 300, found 301"));
        assertTrue(TestServer.command("anticrashy restart soon").contains("Invalid integer 'soon'"));
        assertFalse(SafeRestartHandler.isRestartInProgress());

        assertTrue(TestServer.command("anticrashy restart 5").contains("Scheduling restart in 5 seconds..."));
        assertTrue(SafeRestartHandler.isRestartInProgress());
        assertTrue(TestServer.command("anticrashy cancel").contains("All actions cancelled, mitigations cleared"));
        int from = TestServer.mark();
        // Waiting 6 s passes the 5 s delay, so a restart that survived the cancel would have
        // logged by now.
        TestServer.sleep(6_000);
        assertFalse(TestServer.log().substring(from).contains("PERFORMING SAFE SERVER RESTART"));
        assertTrue(TestServer.get().isRunning());
    }

    @Test
    void profilerSamplesReportsSavesAndStops() throws Exception {
        // report and save answer with an error until start has been run.
        assertTrue(TestServer.command("anticrashy profile report").contains("\u00a7cProfiler is not running. Use /anticrashy profile start"));
        assertTrue(TestServer.command("anticrashy profile save").contains("\u00a7cProfiler is not running"));
        long start = System.currentTimeMillis();
        assertTrue(TestServer.command("anticrashy profile start").contains("Profiler started"));
        TestServer.sleep(1000);
        String report = TestServer.command("anticrashy profile report");
        // Accepts 3 to 19 samples, a loose range for about one second of sampling.
        assertTrue(Pattern.compile("Samples: ([3-9]|1\\d)\n").matcher(report).find(), report);
        assertTrue(Pattern.compile("  Server thread: [\\d.]+% runnable, [\\d.]+% blocked, [\\d.]+% waiting \\(\\d+ samples\\)").matcher(report).find(), report);
        assertTrue(report.contains("[vanilla]: "), report);
        TestServer.command("anticrashy profile save");
        assertTrue(Files.readString(TestServer.newestFile(DUMPS, "profile-report_", start)).contains("=== Thread Activity ==="));
        assertTrue(TestServer.command("anticrashy profile stop").contains("Profiler stopped, captured"));
        assertFalse(Profiler.isEnabled());

        // With the profiler turned off in config, start is refused and the profiler stays stopped.
        TestServer.command("anticrashy config enableProfiler false");
        assertTrue(TestServer.command("anticrashy profile start").contains("\u00a7cProfiler is disabled in config"));
        assertFalse(Profiler.isEnabled());
    }

    @Test
    void backupCreateCopiesTheWorldAndIsRefusedWhenOff() throws Exception {
        // A fresh directory per run means the status below counts exactly one backup.
        Config.backupDirectory = "backups/command-" + System.nanoTime();
        MinecraftServer server = TestServer.get();
        // Saving on the server thread first writes world/level.dat, which the copy is then checked
        // to contain.
        TestServer.onServerThread(() -> server.saveAllChunks(false, true, false));
        assertTrue(TestServer.command("anticrashy backup create").contains("Manual backup created"));
        Path backup = TestServer.newestFile(Path.of(Config.backupDirectory), "manual_", 0);
        assertTrue(Files.readString(backup.resolve("world/level.dat")).startsWith("tick="));
        assertTrue(TestServer.command("anticrashy backup status").contains("Current Backups: 1"));

        // Turning off enableAutoBackup refuses manual backups too.
        TestServer.command("anticrashy config enableAutoBackup false");
        assertTrue(TestServer.command("anticrashy backup create").contains("\u00a7cAuto backup is disabled in config"));
    }

    @Test
    void scheduledRestartShowsTheNextDailyAndWeeklyTimeAndDisables() throws Exception {
        try {
            // The schedule is set on Config directly; enable then works out the next time from it.
            Config.restartSchedule = "daily 04:30";
            assertTrue(TestServer.command("anticrashy scheduled_restart enable").contains("Scheduled restart enabled"));
            LocalDateTime daily = nextRestart(TestServer.command("anticrashy scheduled_restart status"));
            assertEquals("04:30", daily.toLocalTime().toString());
            // The next daily 04:30 always lies within the coming day, whatever the current time.
            assertTrue(daily.isAfter(LocalDateTime.now()) && daily.isBefore(LocalDateTime.now().plusDays(1)));

            Config.restartSchedule = "weekly Friday 23:15";
            // reschedule puts the new weekly schedule into effect without disabling first.
            TestServer.command("anticrashy scheduled_restart reschedule");
            LocalDateTime weekly = nextRestart(TestServer.command("anticrashy scheduled_restart status"));
            assertEquals(DayOfWeek.FRIDAY, weekly.getDayOfWeek());
            assertEquals("23:15", weekly.toLocalTime().toString());
            assertTrue(weekly.isAfter(LocalDateTime.now()) && weekly.isBefore(LocalDateTime.now().plusWeeks(1)));
        } finally {
            // Disabling in finally keeps a failed check from leaving a scheduled restart running
            // into later tests.
            assertTrue(TestServer.command("anticrashy scheduled_restart disable").contains("Scheduled restart disabled"));
        }
        assertTrue(TestServer.command("anticrashy scheduled_restart status").contains("Enabled: false\n"));
    }

    @Test
    void unreadableScheduleFallsBackToADayFromNow() throws Exception {
        // hourly is not a form the scheduler reads, so it falls back to 24 hours ahead; the check
        // allows an hour either side.
        Config.restartSchedule = "hourly";
        try {
            TestServer.command("anticrashy scheduled_restart enable");
            LocalDateTime next = nextRestart(TestServer.command("anticrashy scheduled_restart status"));
            assertTrue(next.isAfter(LocalDateTime.now().plusHours(23)) && next.isBefore(LocalDateTime.now().plusHours(25)), next.toString());
        } finally {
            TestServer.command("anticrashy scheduled_restart disable");
        }
    }

    /**
     * Pulls the date and time after Next Restart: from the status text and parses them in the
     * yyyy-MM-dd HH:mm:ss form they are printed in.
     */
    private static LocalDateTime nextRestart(String status) {
        Matcher matcher = Pattern.compile("Next Restart: (\\S+ \\S+)").matcher(status);
        assertTrue(matcher.find(), status);
        return LocalDateTime.parse(matcher.group(1), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
