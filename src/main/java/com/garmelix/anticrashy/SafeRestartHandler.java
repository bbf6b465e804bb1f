/*
 * Restarts the server process in two ways. installShutdownHook registers a hook that runs on JVM
 * exit and starts a fresh copy of this process from the current java binary, JVM arguments, class
 * path and launch command. scheduleRestart waits, then saves worlds and disconnects players on the
 * server thread before calling System.exit. The volatile restartInProgress flag links the two:
 * scheduleRestart sets it and the hook then skips relaunching. cancelRestart clears the flag and
 * cancels the pending task.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class SafeRestartHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean restartInProgress = false;
    /**
     * Repeated calls register only one hook.
     */
    private static volatile boolean shutdownHookInstalled = false;
    private static volatile ScheduledFuture<?> pendingRestart = null;
    
    public static void installShutdownHook() {
        if (shutdownHookInstalled) return;
        shutdownHookInstalled = true;
        
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The config is read when the hook runs, so its value at exit decides, not its value
            // at install time.
            if (!Config.enableSafeRestart) return;
            if (restartInProgress) return;
            
            LOGGER.error("[AntiCrashy] ==============================================");
            LOGGER.error("[AntiCrashy]  JVM SHUTDOWN DETECTED - RELAUNCHING SERVER");
            LOGGER.error("[AntiCrashy] ==============================================");
            
            launchNewProcess();
        }, "AntiCrashy-ShutdownHook"));
        
        LOGGER.info("[AntiCrashy] Shutdown hook installed - server will auto-restart on any exit");
    }
    
    private static void launchNewProcess() {
        try {
            // Uses the executable the OS reports for this process, falling back to plain "java"
            // found through PATH.
            String javaBin = ProcessHandle.current().info().command().orElse("java");
            String classPath = System.getProperty("java.class.path");
            List<String> jvmArgs = buildJvmArgs();
            String workDir = System.getProperty("user.dir");
            
            List<String> command = new ArrayList<>();
            command.add(javaBin);
            
            // Each JVM argument stays one argument, even one with a space in it.
            command.addAll(jvmArgs);
            
            command.add("-cp");
            command.add(classPath);
            // The main class this process was started with, a loader's bootstrap class say, and
            // its program arguments; net.minecraft.server.Main where the JVM does not tell them.
            for (String arg : System.getProperty("sun.java.command", "net.minecraft.server.Main").split(" ")) {
                if (!arg.isEmpty()) {
                    command.add(arg);
                }
            }
            
            LOGGER.info("[AntiCrashy] Launching new server process...");
            
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(workDir));
            // The child runs in the same working directory and shares this process's console
            // streams.
            pb.inheritIO();
            
            // start does not wait, so the child runs while this JVM finishes exiting.
            pb.start();
            
            LOGGER.info("[AntiCrashy] New process launched, exiting current JVM");
            
        } catch (Exception e) {
            // Only the message is logged, and the current JVM exits anyway.
            LOGGER.error("[AntiCrashy] Failed to launch new process: {}", e.getMessage());
        }
    }
    
    public static void scheduleRestart(MinecraftServer server, int delaySeconds) {
        // Only one restart may be pending; the call is also refused after markRestartInProgress.
        if (restartInProgress) {
            LOGGER.warn("[AntiCrashy] Restart already in progress");
            return;
        }
        
        restartInProgress = true;
        LOGGER.warn("[AntiCrashy] Scheduling safe restart in {} seconds", delaySeconds);
        
        // Each call makes its own scheduler on a daemon thread, so a pending restart does not keep
        // the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AntiCrashy-Restart");
            t.setDaemon(true);
            return t;
        });
        
        // The handle is kept so cancelRestart can cancel the task before it runs.
        pendingRestart = scheduler.schedule(() -> {
            // A restart cancelled during the delay is not carried out.
            if (!restartInProgress) return;
            try {
                LOGGER.error("[AntiCrashy] ==========================================");
                LOGGER.error("[AntiCrashy]  PERFORMING SAFE SERVER RESTART");
                LOGGER.error("[AntiCrashy] ==========================================");
                
                // Saving and disconnecting run on the server thread between two ticks, and this
                // thread waits for them before it ends the process.
                server.executeBlocking(() -> {
                    try {
                        server.saveAllChunks(true, true, false);
                        LOGGER.info("[AntiCrashy] Worlds saved");
                    } catch (Exception e) {
                        LOGGER.error("[AntiCrashy] Error saving: {}", e.getMessage());
                    }
                    
                    try {
                        server.getPlayerList().getPlayers()
                            .forEach(player -> player.connection.disconnect(
                                Component.literal("Server is restarting. Please reconnect in a moment.")
                            ));
                    } catch (Exception e) {
                        LOGGER.error("[AntiCrashy] Error disconnecting: {}", e.getMessage());
                    }
                });
                
                // Exit runs the shutdown hooks, where restartInProgress is still set, so the hook
                // launches nothing.
                System.exit(0);
                
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Restart failed, forcing exit", e);
                // Any exception from the blocking call, including one from the server thread,
                // still ends the process, with status 1.
                System.exit(1);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
    
    private static List<String> buildJvmArgs() {
        RuntimeMXBean rtMXBean = ManagementFactory.getRuntimeMXBean();
        // Starts from this JVM's own input arguments, so the child gets the same flags.
        List<String> args = new ArrayList<>(rtMXBean.getInputArguments());
        
        // Example: a maximum heap of 4294967296 bytes gives 4096, appended as "-Xmx4096m" and
        // "-Xms4096m" after the original arguments.
        long maxMem = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        args.add("-Xmx" + maxMem + "m");
        args.add("-Xms" + maxMem + "m");
        
        return args;
    }
    
    public static void markRestartInProgress() {
        // Sets the flag without scheduling anything, so the hook skips relaunching and
        // scheduleRestart refuses until cancelRestart.
        restartInProgress = true;
    }
    
    public static boolean isRestartInProgress() {
        return restartInProgress;
    }
    
    /**
     * Clears the flag and cancels the scheduled task, so a restart scheduled after this keeps its
     * own delay. A task that wakes at that moment sees the flag cleared and does nothing.
     */
    public static void cancelRestart() {
        restartInProgress = false;
        if (pendingRestart != null) {
            pendingRestart.cancel(false);
        }
        LOGGER.info("[AntiCrashy] Restart cancelled");
    }
}
