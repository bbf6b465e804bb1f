/*
 * Reacts to hang, memory, entity-tick, deadlock and chunk-load reports by logging, messaging every
 * online player, interrupting threads and setting shared flags. The first hang report starts a
 * mitigation episode. Within an episode, the set of interrupted thread IDs lets each thread be
 * interrupted at most once, across hang levels and deadlock handling alike. onHangResolved ends
 * the episode and clears that state, so the same threads can be interrupted again only after it
 * has been called. The public flags are volatile, so a read on another thread sees the latest
 * write.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Active countermeasures for hang mitigation.
 * Handles phased escalation: warn -> interrupt -> force interrupt -> emergency wait.
 */
public class Countermeasures {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * True from the first hang report until onHangResolved; no other method clears it.
     */
    public static volatile boolean mitigating = false;
    /**
     * Set by hang levels 2 and 3, by deadlock and chunk-load handling, by memory use at or above
     * 90%, and by resetWatchdogTimer. Only onHangResolved clears it.
     */
    public static volatile boolean watchdogExtended = false;
    /**
     * Holds the time of the first hang report in the current episode; later reports do not move
     * it.
     */
    public static volatile long mitigationStartTime = 0L;
    private static final AtomicInteger interventionCount = new AtomicInteger(0);
    /**
     * Holds the IDs of threads already interrupted this episode. It is checked before each
     * single-thread interrupt, so a thread interrupted at level 2 is not force-interrupted again
     * at level 3.
     */
    private static final Set<Long> interruptedThreads = ConcurrentHashMap.newKeySet();
    /**
     * Reported by getStatusReport and cleared by onHangResolved.
     */
    private static volatile boolean restartQueued = false;

    /**
     * Any level marks the episode as started, even a level outside 1 to 4, which otherwise does
     * nothing.
     */
    public static void onHangDetected(MinecraftServer server, long tickDurationMs, int level) {
        if (!Config.enableCountermeasures) return;

        if (!mitigating) {
            mitigating = true;
            mitigationStartTime = System.currentTimeMillis();
        }

        switch (level) {
            case 1:
                handleLevel1Warning(server, tickDurationMs);
                break;
            case 2:
                handleLevel2Intervention(server, tickDurationMs);
                break;
            case 3:
                handleLevel3Critical(server, tickDurationMs);
                break;
            case 4:
                handleLevel4Emergency(server, tickDurationMs);
                break;
        }
    }

    private static void handleLevel1Warning(MinecraftServer server, long tickDurationMs) {
        LOGGER.warn("[AntiCrashy] LEVEL 1 WARNING: Tick {}ms - monitoring active", tickDurationMs);
        // Integer division truncates, so 2500 ms shows as 2s.
        sendChat(server, Component.literal("§e§l[AntiCrashy] §cServer tick running slow! (" + (tickDurationMs / 1000) + "s) - monitoring..."));
    }

    private static void handleLevel2Intervention(MinecraftServer server, long tickDurationMs) {
        LOGGER.warn("[AntiCrashy] LEVEL 2 INTERVENTION: Tick {}ms - attempting thread interrupt", tickDurationMs);
        watchdogExtended = true;

        // If no thread named "Server thread" or no blocking thread is found, nothing is
        // interrupted, but the chat message still goes out.
        Thread mainThread = findServerThread();
        if (mainThread != null) {
            Thread blockingThread = ThreadIntervention.findBlockingThread(mainThread);
            if (blockingThread != null) {
                long tid = blockingThread.getId();
                if (!interruptedThreads.contains(tid)) {
                    LOGGER.warn("[AntiCrashy] Interrupting blocking thread: {} ({})",
                        blockingThread.getName(), blockingThread.getState());
                    ThreadIntervention.safeInterrupt(blockingThread);
                    interruptedThreads.add(tid);
                    interventionCount.incrementAndGet();
                }
            }
        }

        sendChat(server, Component.literal("§c§l[AntiCrashy] §4Intervention active: interrupting stuck threads..."));
    }

    private static void handleLevel3Critical(MinecraftServer server, long tickDurationMs) {
        LOGGER.error("[AntiCrashy] LEVEL 3 CRITICAL: Tick {}ms - full intervention", tickDurationMs);
        watchdogExtended = true;

        Thread mainThread = findServerThread();
        if (mainThread != null) {
            Thread blockingThread = ThreadIntervention.findBlockingThread(mainThread);
            if (blockingThread != null) {
                long tid = blockingThread.getId();
                if (!interruptedThreads.contains(tid)) {
                    LOGGER.error("[AntiCrashy] Force interrupting: {} - stack: {}",
                        blockingThread.getName(), ThreadIntervention.getTopFrames(blockingThread, 5));
                    ThreadIntervention.forceInterrupt(blockingThread);
                    interruptedThreads.add(tid);
                    interventionCount.incrementAndGet();
                }
            }

            // Unlike level 2, this also interrupts the chunk workers whenever the server thread is
            // found, even if the blocker was already handled.
            ThreadIntervention.interruptAllChunkWorkers();
        }

        sendChat(server, Component.literal("§4§l[AntiCrashy] CRITICAL: Interrupting stuck workers, extend watchdog..."));
    }

    private static void handleLevel4Emergency(MinecraftServer server, long tickDurationMs) {
        // Elapsed time is measured from the start of the episode, not from this tick. A first
        // report at level 1 followed sixty seconds later by this level 4 report gives 60000.
        long elapsed = System.currentTimeMillis() - mitigationStartTime;
        LOGGER.error("[AntiCrashy] LEVEL 4 EMERGENCY: {}ms elapsed - watchdog extension active, waiting for resolution", elapsed);

        sendChat(server, Component.literal("§4§l[AntiCrashy] EMERGENCY: Prolonged hang detected! Watchdog extended. Attempting recovery..."));
    }

    public static void onMemoryPressure(MinecraftServer server, int percentUsed) {
        if (!Config.enableCountermeasures) return;

        LOGGER.warn("[AntiCrashy] MEMORY PRESSURE: {}% heap used - triggering GC and intervention", percentUsed);
        // This is only a request to the JVM, which may ignore it.
        System.gc();

        if (server != null) {
            sendChat(server, Component.literal("§e§l[AntiCrashy] §cMemory pressure: " + percentUsed + "% heap used - forcing GC"));
        }

        // Below 90% only the GC request and the message happen; at 90% or more the extension flag
        // is set as well.
        if (percentUsed >= 90) {
            watchdogExtended = true;
        }
    }

    public static void onEntityTickTimeout(MinecraftServer server, long durationMs) {
        if (!Config.enableCountermeasures) return;

        LOGGER.error("[AntiCrashy] ENTITY TICK TIMEOUT: Entity tick took {}ms", durationMs);

        Thread mainThread = findServerThread();
        // Only a running server thread is inspected. The top-frame test is a case-sensitive
        // substring match on the frame text, and a miss logs nothing further.
        if (mainThread != null && mainThread.getState() == Thread.State.RUNNABLE) {
            StackTraceElement[] stack = mainThread.getStackTrace();
            if (stack.length > 0) {
                String topFrame = stack[0].toString();
                if (topFrame.contains("Entity") || topFrame.contains("tick")) {
                    LOGGER.error("[AntiCrashy] Main thread stuck in entity tick: {}", topFrame);
                }
            }
        }

        if (server != null) {
            sendChat(server, Component.literal("§c§l[AntiCrashy] ENTITY TIMEOUT: Single entity tick took " + (durationMs / 1000) + "s!"));
        }
    }

    public static void onDeadlockDetected(MinecraftServer server, String deadlockInfo) {
        if (!Config.enableCountermeasures) return;

        LOGGER.error("[AntiCrashy] DEADLOCK INTERVENTION: {}", deadlockInfo);

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Returns null when no threads are deadlocked, which skips the loop. The bean gives IDs,
        // not Thread objects, so each ID is matched by scanning the live threads.
        long[] deadlockedThreads = threadBean.findDeadlockedThreads();

        if (deadlockedThreads != null) {
            for (long tid : deadlockedThreads) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getId() == tid) {
                        if (!interruptedThreads.contains(tid)) {
                            LOGGER.error("[AntiCrashy] Force interrupting deadlocked thread: {} ({})",
                                t.getName(), t.getState());
                            ThreadIntervention.forceInterrupt(t);
                            interruptedThreads.add(tid);
                            interventionCount.incrementAndGet();
                        }
                    }
                }
            }
        }

        // Set even when no deadlocked thread was found.
        watchdogExtended = true;

        if (server != null) {
            sendChat(server, Component.literal("§4§l[AntiCrashy] DEADLOCK: Detected and interrupting deadlocked threads!"));
        }
    }

    public static void onChunkLoadIntervention(MinecraftServer server, long durationMs) {
        if (!Config.enableCountermeasures || !Config.enableChunkLoadIntervention) return;

        LOGGER.warn("[AntiCrashy] CHUNK LOAD INTERVENTION: Main thread chunk load took {}ms", durationMs);

        // Runs on every call, with no per-episode check, unlike the single-thread interrupts.
        ThreadIntervention.interruptAllChunkWorkers();
        watchdogExtended = true;

        if (server != null) {
            sendChat(server, Component.literal("§c§l[AntiCrashy] CHUNK LOAD: Interrupting chunk workers (load took " + (durationMs / 1000) + "s)"));
        }
    }

    /**
     * The log line appears only during an episode, but all state is reset either way.
     */
    public static void onHangResolved() {
        if (mitigating) {
            long duration = System.currentTimeMillis() - mitigationStartTime;
            LOGGER.info("[AntiCrashy] Hang resolved after {}ms, {} interventions applied", duration, interventionCount.get());
        }

        mitigating = false;
        watchdogExtended = false;
        interruptedThreads.clear();
        interventionCount.set(0);
        restartQueued = false;
    }

    /**
     * Only sets the extension flag; no timer or timestamp is changed here.
     */
    public static void resetWatchdogTimer() {
        watchdogExtended = true;
    }

    public static boolean isMitigating() {
        return mitigating;
    }

    public static boolean isWatchdogExtended() {
        return watchdogExtended;
    }

    public static int getInterventionCount() {
        return interventionCount.get();
    }

    /**
     * The bean pass checks that a thread with this exact name exists; then the Thread object with
     * the same name is looked up among the live threads. Returns null if either pass finds none.
     */
    private static Thread findServerThread() {
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        for (ThreadInfo info : mxBean.dumpAllThreads(false, false)) {
            if ("Server thread".equals(info.getThreadName())) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("Server thread")) return t;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing for a null server; otherwise every online player gets the message.
     */
    private static void sendChat(MinecraftServer server, Component msg) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(msg);
        }
    }

    public static String getStatusReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== AntiCrashy Countermeasures Status ===\n");
        sb.append("Mitigating: ").append(mitigating).append("\n");
        sb.append("Watchdog Extended: ").append(watchdogExtended).append("\n");
        sb.append("Interventions Applied: ").append(interventionCount.get()).append("\n");
        sb.append("Threads Interrupted: ").append(interruptedThreads.size()).append("\n");
        sb.append("Restart Queued: ").append(restartQueued).append("\n");

        // The duration line appears only during an episode and counts from its first hang report.
        if (mitigating) {
            sb.append("Mitigation Duration: ").append(System.currentTimeMillis() - mitigationStartTime).append("ms\n");
        }

        return sb.toString();
    }
}
