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

/** A restart scheduled a minute or two ahead, left to run at its time (about two minutes). */
class ScheduledRestartTest {

    @Test
    void playersAreWarnedThenBackupAndRestartCommandRun() throws Exception {
        MinecraftServer server = TestServer.get();
        ServerPlayer player = new ServerPlayer(server, "Sam");
        server.getPlayerList().placeNewPlayer(player);
        Config.backupDirectory = "backups/scheduled-" + System.nanoTime();
        Config.restartWarningMinutes = 5;
        Config.restartCommand = "anticrashy backup create";
        Config.restartSchedule = "daily " + LocalTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(2);
        TestServer.onServerThread(() -> server.saveAllChunks(false, true, false));
        int from = TestServer.mark();
        try {
            TestServer.command("anticrashy scheduled_restart enable");

            String log = TestServer.awaitLog(from, "[AntiCrashy] Restart warning sent", 70_000);
            assertTrue(log.contains("[to Sam] \u00a7e[AntiCrashy] Scheduled restart in 0 minute(s)!")
                || log.contains("[to Sam] \u00a7e[AntiCrashy] Scheduled restart in 1 minute(s)!"), log);
            assertFalse(log.contains("\u00c2"), log);
            log = TestServer.awaitLog(from, "Manual backup created", 70_000);
            assertTrue(log.contains("[to Sam] \u00a7c[AntiCrashy] Scheduled restart now!"), log);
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
