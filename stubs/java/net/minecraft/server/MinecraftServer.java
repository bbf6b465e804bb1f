// Stand-in for Minecraft's dedicated server (host): one level, the console's commands and a
// 20-per-second tick loop on the "Server thread".
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.CrashReport;
import net.minecraft.SystemReport;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.dedicated.ServerWatchdog;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private final Properties properties = new Properties();
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel level = new ServerLevel();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile long nextTickTime;
    private int tickCount;
    private Thread serverThread;

    /** Reads server.properties from the working folder when it is there. */
    public MinecraftServer() throws IOException {
        Path file = Path.of("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                this.properties.load(reader);
            }
        }
    }

    /** Registers the commands and starts the server thread. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.commands.getDispatcher()));
        this.serverThread = new Thread(this::runServer, "Server thread");
        this.serverThread.start();
    }

    private void runServer() {
        try {
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
            long maxTickTime = Long.parseLong(this.properties.getProperty("max-tick-time", "60000"));
            if (maxTickTime > 0) {
                Thread watchdog = new Thread(new ServerWatchdog(this, maxTickTime), "Server Watchdog");
                watchdog.setDaemon(true);
                watchdog.start();
            }
            LOGGER.info("Done! For help, type \"anticrashy help\"");
            this.nextTickTime = System.nanoTime();
            while (this.running) {
                this.nextTickTime += TICK_NANOS;
                this.tickServer(() -> System.nanoTime() < this.nextTickTime);
                long wait = this.nextTickTime - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L);
                    } catch (InterruptedException ignored) {
                        // An interrupt only cuts the wait for the next tick short.
                    }
                } else {
                    this.nextTickTime = System.nanoTime();
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Encountered an unexpected exception", t);
            try {
                Path file = CrashReport.save("Exception in server tick loop", t, this.fillSystemReport(new SystemReport()));
                LOGGER.error("This crash report has been saved to: {}", file.toAbsolutePath());
            } catch (IOException e) {
                LOGGER.error("We were unable to save this crash report to disk.", e);
            }
        } finally {
            this.stopServer();
        }
    }

    private void stopServer() {
        this.running = false;
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        this.saveAllChunks(false, true, false);
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        ++this.tickCount;
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
        this.level.tick(hasTimeLeft);
    }

    /** Runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /** Runs the task on the server thread and returns once it has run. */
    public void executeBlocking(Runnable task) {
        CompletableFuture.runAsync(task, this::execute).join();
    }

    /**
     * Adds only two details in this stub; the game's report carries more about the server.
     */
    public SystemReport fillSystemReport(SystemReport report) {
        report.setDetail("Server Version", this.getServerVersion());
        report.setDetail("Player Count", String.valueOf(this.playerList.getPlayers().size()));
        return report;
    }

    /** Writes the world folder. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean forced) {
        // Writes only a tick count and ignores flush and forced; the game saves every level's
        // chunks and data.
        try {
            Files.createDirectories(Path.of("world"));
            Files.writeString(Path.of("world", "level.dat"), "tick=" + this.tickCount + "\n");
            if (!suppressLogs) {
                LOGGER.info("Saved the world at tick {}", this.tickCount);
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save the world", e);
            return false;
        }
    }

    /** Stops the tick loop; with waitForShutdown, returns once the server thread has stopped. */
    public void halt(boolean waitForShutdown) {
        this.running = false;
        if (waitForShutdown && Thread.currentThread() != this.serverThread) {
            try {
                this.serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public long getNextTickTime() {
        return this.nextTickTime;
    }

    public Thread getRunningThread() {
        return this.serverThread;
    }

    /**
     * A fixed string here; the game reports its own build's version name.
     */
    public String getServerVersion() {
        return "1.21.1";
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public ServerLevel overworld() {
        return this.level;
    }

    public Commands getCommands() {
        return this.commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
