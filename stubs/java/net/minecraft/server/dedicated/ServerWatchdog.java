// Stand-in for Minecraft's server watchdog (host): ends the server when one tick runs too long.
package net.minecraft.server.dedicated;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.CrashReport;
import net.minecraft.SystemReport;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class ServerWatchdog implements Runnable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final long maxTickTimeNanos;

    public ServerWatchdog(MinecraftServer server, long maxTickTimeMs) {
        this.server = server;
        this.maxTickTimeNanos = maxTickTimeMs * 1_000_000L;
    }

    @Override
    public void run() {
        while (this.server.isRunning()) {
            long i = this.server.getNextTickTime();
            long j = System.nanoTime();
            long k = j - i;
            if (k > this.maxTickTimeNanos) {
                LOGGER.error("A single server tick took {} seconds (should be max {})", k / 1.0E9F, this.maxTickTimeNanos / 1.0E9F);
                LOGGER.error("Considering it to be crashed, server will forcibly shutdown.");
                Error error = new Error("Watchdog");
                error.setStackTrace(this.server.getRunningThread().getStackTrace());
                try {
                    Path file = CrashReport.save("Watching Server", error, this.server.fillSystemReport(new SystemReport()));
                    LOGGER.error("This crash report has been saved to: {}", file.toAbsolutePath());
                } catch (IOException e) {
                    LOGGER.error("We were unable to save this crash report to disk.", e);
                }
                this.exit();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
                // The next check comes sooner.
            }
        }
    }

    private void exit() {
        // Exits directly; the game also schedules Runtime.halt for ten seconds later in case
        // shutdown hangs.
        System.exit(1);
    }
}
