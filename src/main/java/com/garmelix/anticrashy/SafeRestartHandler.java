package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class SafeRestartHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean restartInProgress = false;
    private static volatile boolean shutdownHookInstalled = false;
    
    /**
     * Installs at most one hook per JVM, because the flag blocks repeat calls.
     */
    public static void installShutdownHook() {
        if (shutdownHookInstalled) return;
        shutdownHookInstalled = true;
        
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs on every JVM exit. It skips relaunching when a restart is in progress,
            // so scheduleRestart's System.exit does not spawn a new process.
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
            // Falls back to "java" on the PATH when the current executable path is unavailable.
            String javaBin = ProcessHandle.current().info().command().orElse("java");
            String classPath = System.getProperty("java.class.path");
            String jvmArgs = buildJvmArgs();
            String workDir = System.getProperty("user.dir");
            
            List<String> command = new ArrayList<>();
            command.add(javaBin);
            
            for (String arg : jvmArgs.split(" ")) {
                if (!arg.isEmpty()) {
                    command.add(arg);
                }
            }
            
            command.add("-cp");
            command.add(classPath);
            // Starts net.minecraft.server.Main directly. The current process's program arguments
            // are not passed on.
            command.add("net.minecraft.server.Main");
            
            LOGGER.info("[AntiCrashy] Launching new server process...");
            
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(workDir));
            // The child shares this process's console streams.
            pb.inheritIO();
            
            // The child is not waited for, and this JVM continues its shutdown.
            pb.start();
            
            LOGGER.info("[AntiCrashy] New process launched, exiting current JVM");
            
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to launch new process: {}", e.getMessage());
        }
    }
    
    /**
     * Only one restart can be pending. The flag stays set until cancelRestart clears it.
     */
    public static void scheduleRestart(MinecraftServer server, int delaySeconds) {
        if (restartInProgress) {
            LOGGER.warn("[AntiCrashy] Restart already in progress");
            return;
        }
        
        restartInProgress = true;
        LOGGER.warn("[AntiCrashy] Scheduling safe restart in {} seconds", delaySeconds);
        
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AntiCrashy-Restart");
            // Daemon, so the pending task does not hold the JVM open if it exits earlier.
            t.setDaemon(true);
            return t;
        });
        
        scheduler.schedule(() -> {
            // A restart cancelled during the delay is not carried out.
            if (!restartInProgress) return;
            try {
                LOGGER.error("[AntiCrashy] ==========================================");
                LOGGER.error("[AntiCrashy]  PERFORMING SAFE SERVER RESTART");
                LOGGER.error("[AntiCrashy] ==========================================");
                
                try {
                    // Worlds are saved before players are disconnected. Each step has its own try,
                    // so one failing does not skip the next.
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
                
                // Runs the shutdown hook, which sees restartInProgress and skips the relaunch.
                System.exit(0);
                
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Restart failed, forcing exit", e);
                System.exit(1);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
    
    private static String buildJvmArgs() {
        StringBuilder sb = new StringBuilder();
        RuntimeMXBean rtMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> args = rtMXBean.getInputArguments();
        
        for (String arg : args) {
            sb.append(arg).append(" ");
        }
        
        // Worked example: a maxMemory of 4096 MiB appends "-Xmx4096m -Xms4096m" after the original
        // arguments. On HotSpot, the last occurrence of a flag takes effect.
        long maxMem = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        sb.append("-Xmx").append(maxMem).append("m ");
        sb.append("-Xms").append(maxMem).append("m ");
        
        return sb.toString().trim();
    }
    
    public static void markRestartInProgress() {
        restartInProgress = true;
    }
    
    public static boolean isRestartInProgress() {
        return restartInProgress;
    }
    
    /**
     * Only clears the flag. An already scheduled task still wakes at its delay, sees the flag
     * cleared and does nothing.
     */
    public static void cancelRestart() {
        restartInProgress = false;
        LOGGER.info("[AntiCrashy] Restart cancelled");
    }
}
