/*
 * Runs a real scheduled restart end to end with one player online. Warnings are sent, and the
 * restart is held back while restartOnlyIfEmpty is on. Once the flag is turned off, the
 * pre-restart backup and the configured restart command run on the server thread. The restart
 * command is a backup command, so the server keeps running for the checks.
 */
package com.garmelix.anticrashy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * A restart scheduled a minute or two ahead, left to run at its time, held back a minute while
 * players are online and restartOnlyIfEmpty is on (about three minutes).
 */
class ScheduledRestartTest {

    @Test
    void playersAreWarnedThenBackupAndRestartCommandRunOnTheServerThread() throws Exception {
        MinecraftServer server = TestServer.get();
        ServerPlayer player = new ServerPlayer(server, "Sam");
        server.getPlayerList().placeNewPlayer(player);
        Config.backupDirectory = "backups/scheduled-" + System.nanoTime();
        // Five warning minutes exceed the lead of at most two minutes, so a warning is due at
        // once.
        Config.restartWarningMinutes = 5;
        Config.restartOnlyIfEmpty = true;
        Config.restartCommand = "anticrashy backup create";
        // The current time truncated to the minute, plus two, puts the restart 60 to 120 s away;
        // at 10:41:30 the schedule reads daily 10:43, 90 s ahead.
        Config.restartSchedule = "daily " + LocalTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(2);
        TestServer.onServerThread(() -> server.saveAllChunks(false, true, false));
        int from = TestServer.mark();
        try {
            TestServer.command("anticrashy scheduled_restart enable");
            long enabled = System.currentTimeMillis();

            String log = TestServer.awaitLog(from, "[Server thread] INFO ServerPlayer - [to Sam] \u00a7e[AntiCrashy] Scheduled restart in ", 70_000);
            assertTrue(log.contains("[to Sam] \u00a7e[AntiCrashy] Scheduled restart in 0 minute(s)!")
                || log.contains("[to Sam] \u00a7e[AntiCrashy] Scheduled restart in 1 minute(s)!"), log);
            assertFalse(log.contains("\u00c2"), log);
            // The second check, past the restart time, finds Sam online.
            TestServer.sleep(enabled + 122_000 - System.currentTimeMillis());
            // Having slept until 122 s after enabling, past the latest restart time, no restart
            // may have been triggered while Sam is online.
            assertFalse(TestServer.log().substring(from).contains("Triggering scheduled restart"));
            // Clearing the flag lets the next check carry out the restart.
            Config.restartOnlyIfEmpty = false;
            log = TestServer.awaitLog(from, "Manual backup created", 70_000);
            assertTrue(log.contains("[Server thread] INFO ServerPlayer - [to Sam] \u00a7c[AntiCrashy] Scheduled restart now!"), log);
            assertTrue(log.contains("[Server thread] INFO CommandSourceStack - \u00a7a[AntiCrashy] Manual backup created"), log);
            // The pre-restart backup is logged before the restart command's own backup.
            assertTrue(log.indexOf("pre-restart_") < log.indexOf("Manual backup created"), log);
            assertTrue(Files.exists(TestServer.newestFile(Path.of(Config.backupDirectory), "pre-restart_", 0).resolve("world")));
            assertTrue(server.isRunning());
        } finally {
            TestServer.command("anticrashy scheduled_restart disable");
            server.getPlayerList().remove(player);
            Config.reload();
        }
    }
}
