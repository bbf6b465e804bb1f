/*
 * Watches server ticks from background daemon threads and escalates through five levels (warning,
 * critical, intervention, full intervention, emergency) as one tick runs longer, logging,
 * messaging players, reporting to Countermeasures and writing thread dumps under logs/anticrashy.
 * onTickStart and onTickEnd bracket a tick and set the shared atomic timestamps and the inTick
 * flag, which the monitor thread polls about once a second. Optional hooks for entity ticks, chunk
 * loads and event handlers feed timings into the same static maps, which later appear in every
 * dump's analysis section. Two more optional threads check heap usage and JVM deadlocks at
 * configured intervals. Escalation only runs between start and stop, and the dump counter caps how
 * many files one hang produces.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Monitors server tick duration. If a tick takes too long,
 * logs warnings and optionally notifies players.
 */
public class TickMonitor {

    /**
     * All state is static, so only one monitor exists per JVM, shared by every thread that calls
     * the hooks below.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Handles are kept only so stop can interrupt the threads; start overwrites them on each
     * successful call.
     */
    private static Thread monitorThread;
    private static Thread memoryThread;
    private static Thread deadlockThread;
    /**
     * Read by each loop at the top of every pass, so clearing it ends all three loops after their
     * current sleep or at once if interrupted.
     */
    private static volatile boolean running = false;

    /**
     * Stays 0 until the first onTickStart; monitorLoop treats 0 as "no tick seen yet" and skips
     * its checks.
     */
    private static final AtomicLong lastTickStart = new AtomicLong(0);
    private static final AtomicLong lastTickEnd = new AtomicLong(0);
    /**
     * Written by the tick thread and read by the monitor thread for log lines, dump headers and
     * file labels.
     */
    private static volatile int lastTickNumber = 0;
    /**
     * True only between onTickStart and onTickEnd; the monitor ignores elapsed time while it is
     * false.
     */
    private static final AtomicBoolean inTick = new AtomicBoolean(false);

    /**
     * Each flag makes its escalation level fire once per hang. All are cleared together in
     * onTickEnd, but only when warningIssued is set, so warningIssued acts as the marker that a
     * hang was reported.
     */
    private static volatile boolean warningIssued = false;
    private static volatile boolean interventionIssued = false;
    private static volatile boolean criticalIssued = false;
    private static volatile boolean fullInterventionIssued = false;
    private static volatile boolean emergencyIssued = false;
    /**
     * Only ever initialised here.
     */
    private static long lastWarningTick = 0;

    // Diagnostic tracking
    private static int threadDumpCount = 0;
    /**
     * Region label to summed milliseconds of slow loads; merged with Long::sum, so repeated loads
     * in one region add up.
     */
    private static final Map<String, Long> chunkLoadTimes = new ConcurrentHashMap<>();
    /**
     * Handler name to the single longest duration seen; merged with Math::max, so it never
     * decreases.
     */
    private static final Map<String, Long> eventHandlerTimes = new ConcurrentHashMap<>();
    /**
     * Packed chunk coordinate to the wall-clock start of a load still in progress; entries leave
     * in onChunkLoadEnd.
     */
    private static final Map<Long, Long> chunkLoadStartTimes = new ConcurrentHashMap<>();
    /**
     * Packed keys whose pending load has already been passed to Countermeasures, so monitorLoop
     * reports each load only once.
     */
    private static final Set<Long> chunkLoadsIntervened = ConcurrentHashMap.newKeySet();

    // Cached server reference for interventions
    private static volatile MinecraftServer cachedServer = null;

    // Stuck entity thread tracking
    private static final AtomicReference<ThreadInfo> stuckEntityThread = new AtomicReference<>();
    /**
     * 0 until the first entity tick while the timeout option is on; later compared with the server
     * tick's start so that only entity ticks inside the current server tick count.
     */
    private static volatile long lastEntityTickStart = 0;
    /**
     * Set by the monitor thread when an entity tick overruns, and consumed by onEntityTickEnd on
     * the ticking thread.
     */
    private static volatile boolean entityTickWarningIssued = false;

    // Memory pressure tracking
    private static long lastMemoryCheck = 0;

    // Thread deadlock detection
    private static long lastDeadlockCheck = 0;
    /**
     * Only ever initialised here.
     */
    private static long lastCpuCheck = 0;
    private static double lastProcessCpuLoad = 0;

    /**
     * The getters read volatile or atomic state and are callable from any thread.
     */
    public static boolean isRunning() { return running; }
    public static boolean isInTick() { return inTick.get(); }
    public static int getCurrentTick() { return lastTickNumber; }

    /**
     * The running guard makes a second call a no-op, so duplicate monitor threads are never
     * started while one is active.
     */
    public static void start(MinecraftServer server) {
        if (running) return;
        running = true;
        // Kept for onEntityTickEnd, which has no server parameter; the loops instead get the
        // server through their lambdas.
        cachedServer = server;
        monitorThread = new Thread(() -> monitorLoop(server), "AntiCrashy-Monitor");
        // Daemon threads do not keep the JVM alive at shutdown, and minimum priority keeps them
        // from competing with the server thread.
        monitorThread.setDaemon(true);
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();

        // Start memory pressure monitor if enabled
        if (Config.enableMemoryPressureDetection) {
            // Started only if the option is on at start time. Its handle is kept, so stop() can
            // interrupt it.
            memoryThread = new Thread(() -> memoryPressureLoop(server), "AntiCrashy-MemoryMonitor");
            memoryThread.setDaemon(true);
            memoryThread.setPriority(Thread.MIN_PRIORITY);
            memoryThread.start();
        }

        // Start deadlock detection if enabled
        if (Config.enableDeadlockDetection) {
            // Like the memory thread, this one is created only when its option is on at start
            // time, so turning the option on later has no effect until the next start.
            deadlockThread = new Thread(() -> deadlockDetectionLoop(server), "AntiCrashy-DeadlockDetector");
            deadlockThread.setDaemon(true);
            deadlockThread.setPriority(Thread.MIN_PRIORITY);
            deadlockThread.start();
        }
    }

    /**
     * The tick monitor, memory and deadlock threads are all interrupted, so each loop ends now and
     * none is still running when start is called again.
     */
    public static void stop() {
        // Cleared first so that a loop woken by the interrupt below sees running false and stops
        // instead of doing another pass.
        running = false;
        // With the server cleared, onEntityTickEnd still logs overruns but no longer calls
        // Countermeasures.
        cachedServer = null;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        if (memoryThread != null) {
            memoryThread.interrupt();
        }
        if (deadlockThread != null) {
            deadlockThread.interrupt();
        }
    }

    /**
     * The start time is written before inTick becomes true, so when the monitor sees inTick it
     * already reads this tick's start rather than the previous one.
     */
    public static void onTickStart(int tickNumber) {
        lastTickStart.set(System.currentTimeMillis());
        lastTickNumber = tickNumber;
        // Until onTickEnd runs, each monitor pass measures elapsed time from lastTickStart.
        inTick.set(true);
    }

    public static void onTickEnd() {
        // Setting the end time before clearing inTick mirrors onTickStart, so the monitor never
        // sees a finished tick as still running.
        lastTickEnd.set(System.currentTimeMillis());
        inTick.set(false);

        // Ticks that never reached the warning threshold end here without logging. Critical also
        // sets warningIssued, so a hang first reported at a higher level still reaches this reset
        // once critical has fired.
        if (warningIssued) {
            // For example, start at 1000 ms and end at 9500 ms logs 8500 ms for the tick that just
            // finished.
            long duration = lastTickEnd.get() - lastTickStart.get();
            LOGGER.info("[AntiCrashy] Tick {} completed in {}ms", lastTickNumber, duration);
            // Reset all tracking flags
            warningIssued = false;
            interventionIssued = false;
            criticalIssued = false;
            fullInterventionIssued = false;
            emergencyIssued = false;
            entityTickWarningIssued = false;
            // Resetting the dump counter gives the next hang its own quota of
            // Config.maxThreadDumps files.
            threadDumpCount = 0;

            // Notify countermeasures that hang resolved
            Countermeasures.onHangResolved();
        }
    }

    /**
     * Called when an entity tick starts. Helps detect stuck entity ticks.
     */
    public static void onEntityTickStart() {
        // With the option off, lastEntityTickStart keeps its old value and the monitor's overrun
        // check cannot match any new server tick.
        if (Config.enableEntityTickTimeout) {
            lastEntityTickStart = System.currentTimeMillis();
        }
    }

    /**
     * Called when an entity tick ends.
     */
    public static void onEntityTickEnd() {
        // Only acts after the monitor thread armed entityTickWarningIssued, so ordinary entity
        // ticks cost one flag read.
        if (Config.enableEntityTickTimeout && entityTickWarningIssued) {
            // Measured again here because the monitor only saw the tick still running; the final
            // duration is what gets logged and passed on.
            long duration = System.currentTimeMillis() - lastEntityTickStart;
            if (duration > Config.entityTickTimeoutMs) {
                LOGGER.warn("[AntiCrashy] Entity tick took {}ms (threshold: {}ms)",
                    duration, Config.entityTickTimeoutMs);
                if (cachedServer != null) {
                    Countermeasures.onEntityTickTimeout(cachedServer, duration);
                }
            }
            // Cleared whether or not the threshold was crossed, so each arming produces at most
            // one log line.
            entityTickWarningIssued = false;
        }
    }

    /**
     * Record chunk load timing.
     */
    public static void recordChunkLoad(String region, long durationMs) {
        // Sums per key; for example two loads of 300 ms and 700 ms in the same region read as 1000
        // ms in the hotspot list.
        chunkLoadTimes.merge(region, durationMs, Long::sum);
    }

    /**
     * Record event handler timing.
     */
    public static void recordEventHandler(String handler, long durationMs) {
        // Keeps the worst single duration per handler; calls of 40, 250 and 90 ms leave 250.
        eventHandlerTimes.merge(handler, durationMs, Math::max);
    }

    /**
     * Called when chunk loading starts.
     */
    public static void onChunkLoadStart(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
        // sign-extending over x: x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        // A second start for the same coordinate before its end replaces the earlier start time.
        chunkLoadStartTimes.put(key, System.currentTimeMillis());
    }

    /**
     * Called when chunk loading ends.
     */
    public static void onChunkLoadEnd(int x, int z) {
        // Must use the same packing as onChunkLoadStart or the remove below finds nothing.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        Long start = chunkLoadStartTimes.remove(key);
        // Removing the intervened mark lets a later load of the same chunk be reported again if it
        // also stalls.
        chunkLoadsIntervened.remove(key);
        // An end without a matching start, for example one that began before tracking, is ignored.
        if (start != null) {
            long duration = System.currentTimeMillis() - start;
            // Loads of 100 ms or less are dropped so the hotspot map only holds slow ones.
            if (duration > 100) { // Only record significant loads
                // The arithmetic shift groups 16 values into one region and rounds toward negative
                // infinity: x=17 gives 1, x=-1 gives -1, x=-16 gives -1.
                String region = "[" + (x >> 4) + "," + (z >> 4) + "]";
                recordChunkLoad(region, duration);
                // Loads over 5000 ms are also logged at once, with the unshifted coordinates.
                if (duration > 5000) {
                    LOGGER.warn("[AntiCrashy] Slow chunk load at ({},{}) took {}ms", x, z, duration);
                }
            }
        }
    }

    /**
     * Runs on the AntiCrashy-Monitor thread, waking about once a second. Each pass checks pending
     * chunk loads, then the running tick's age against each threshold, firing at most one
     * escalation handler per pass.
     */
    private static void monitorLoop(MinecraftServer server) {
        while (running) {
            try {
                // The one-second sleep is the time resolution of every threshold below; a level is
                // seen up to about a second after it is crossed.
                Thread.sleep(1000);

                // Each chunk load still pending past the intervention threshold is handed on once.
                for (Map.Entry<Long, Long> load : chunkLoadStartTimes.entrySet()) {
                    // The iteration tolerates concurrent puts and removes from the tick and worker
                    // threads because the map is a ConcurrentHashMap.
                    long pending = System.currentTimeMillis() - load.getValue();
                    // add returns false for a key already in the set, which blocks repeat reports;
                    // the threshold is checked first so loads under it never enter the set.
                    if (pending > Config.chunkLoadInterventionThresholdMs && chunkLoadsIntervened.add(load.getKey())) {
                        Countermeasures.onChunkLoadIntervention(server, pending);
                    }
                }

                // Between ticks nothing is measured, so the time the server spends idle between
                // ticks never counts as a hang.
                if (!inTick.get()) {
                    continue;
                }

                long now = System.currentTimeMillis();
                long tickStart = lastTickStart.get();
                // Covers the window before the first onTickStart.
                if (tickStart == 0) continue;

                long duration = now - tickStart;

                // An entity tick of this server tick still under way past its timeout arms the
                // check in onEntityTickEnd.
                if (lastEntityTickStart >= tickStart && now - lastEntityTickStart > Config.entityTickTimeoutMs) {
                    // Arms the check in onEntityTickEnd; the monitor itself does not call
                    // Countermeasures for entity ticks.
                    entityTickWarningIssued = true;
                }

                // Emergency check first
                if (duration >= Config.emergencyRestartDelayMs && !emergencyIssued) {
                    // The chain is checked from the highest level down and stops at the first
                    // level that is crossed and not yet fired. If a long stall skips lower levels,
                    // each later pass fires the next unfired one below, so every level fires at
                    // most once per hang.
                    emergencyIssued = true;
                    handleEmergency(server, duration);
                } else if (duration >= Config.criticalInterventionThresholdMs && !fullInterventionIssued) {
                    fullInterventionIssued = true;
                    handleFullIntervention(server, duration);
                } else if (duration >= Config.interventionThresholdMs && !interventionIssued) {
                    interventionIssued = true;
                    handleIntervention(server, duration);
                } else if (duration >= Config.criticalThresholdMs && !criticalIssued) {
                    criticalIssued = true;
                    // Marking warning as issued too means onTickEnd later clears the flags and the
                    // plain warning does not fire afterwards for the same hang.
                    warningIssued = true;
                    handleCriticalHang(server, duration);
                } else if (duration >= Config.warningThresholdMs && !warningIssued) {
                    warningIssued = true;
                    handleWarning(server, duration);
                }

                // Periodic diagnostic collection during hangs
                if (warningIssued && !interventionIssued) {
                    // Runs only after a warning and before the intervention level, so periodic
                    // dumps stop once interventions begin.
                    long sinceTickStart = now - lastTickStart.get();
                    // With one-second polling, the remainder falls under 1000 ms about once per
                    // interval. With a 5000 ms interval, 10300 ms elapsed gives 300 and dumps,
                    // while 11300 ms gives 1300 and does not.
                    if (sinceTickStart % Config.diagnosticIntervalMs < 1000) {
                        // The counter is incremented here and again inside captureThreadDump on
                        // success, so a periodic dump uses two slots of the cap, and the label
                        // number can skip values.
                        captureThreadDump("periodic-" + threadDumpCount++);
                    }
                }

            } catch (InterruptedException e) {
                // Restoring the interrupt status before breaking keeps the signal visible to
                // anything that checks the thread afterwards.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop continues, so one bad pass does not end
                // monitoring.
                LOGGER.error("[AntiCrashy] Monitor thread error", e);
            }
        }
    }

    /**
     * Memory pressure monitoring loop.
     */
    private static void memoryPressureLoop(MinecraftServer server) {
        // Runs on the memory monitor thread; one MXBean is fetched once and reused for every
        // check.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        while (running) {
            try {
                // The sleep comes first, so the first check happens one interval after start.
                Thread.sleep(Config.memoryPressureCheckIntervalMs);
                // Re-checked after the sleep so a stop during the wait exits without one more
                // check.
                if (!running) break;

                long now = System.currentTimeMillis();
                lastMemoryCheck = now;

                MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
                long used = heapUsage.getUsed();
                long max = heapUsage.getMax();
                // Multiplying before dividing keeps the integer percentage exact, and the long
                // product does not overflow for real heap sizes: 3 GiB used of 4 GiB max gives 75.
                int percentUsed = (int) ((used * 100) / max);

                // Fires on every check while usage stays at or above the threshold, so a lasting
                // high heap logs, notifies Countermeasures and requests a dump once per interval,
                // with dumps still limited by the cap.
                if (percentUsed >= Config.memoryPressureThresholdPercent) {
                    LOGGER.warn("[AntiCrashy] Memory pressure detected: {}% heap used ({}MB/{}MB)",
                        percentUsed, used / 1024 / 1024, max / 1024 / 1024);

                    // Notify countermeasures
                    if (server != null) {
                        Countermeasures.onMemoryPressure(server, percentUsed);
                    }

                    // Trigger GC hint
                    System.gc();

                    // Capture thread dump for analysis
                    captureThreadDump("memory-pressure-" + percentUsed);
                }

            } catch (InterruptedException e) {
                // Same handling as monitorLoop: restore the interrupt status and leave the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Memory monitor error", e);
            }
        }
    }

    /**
     * Deadlock detection loop.
     */
    private static void deadlockDetectionLoop(MinecraftServer server) {
        // Runs on the deadlock detector thread, sleeping Config.deadlockCheckIntervalMs between
        // checks.
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        while (running) {
            try {
                Thread.sleep(Config.deadlockCheckIntervalMs);
                if (!running) break;

                lastDeadlockCheck = System.currentTimeMillis();

                // Check for deadlocked threads
                long[] deadlockedThreads = threadBean.findDeadlockedThreads();
                // A deadlock that persists is reported again on every check, since nothing here
                // remembers earlier findings.
                if (deadlockedThreads != null && deadlockedThreads.length > 0) {
                    LOGGER.error("[AntiCrashy] DEADLOCK DETECTED! {} threads deadlocked", deadlockedThreads.length);

                    // Asking for locked monitors and synchronizers adds lock details to each
                    // ThreadInfo; only name, id, state and stack are written into the report here.
                    ThreadInfo[] infos = threadBean.getThreadInfo(deadlockedThreads, true, true);
                    StringBuilder sb = new StringBuilder();
                    sb.append("=== DEADLOCK DETECTED ===\n");
                    for (ThreadInfo info : infos) {
                        sb.append("\"").append(info.getThreadName()).append("\" #").append(info.getThreadId())
                          .append(" [").append(info.getThreadState()).append("]\n");
                        if (info.getStackTrace() != null) {
                            for (StackTraceElement elem : info.getStackTrace()) {
                                sb.append("    at ").append(elem.toString()).append("\n");
                            }
                        }
                        sb.append("\n");
                    }
                    // The same text goes to the log and to Countermeasures, and a full thread dump
                    // is written after both.
                    LOGGER.error("[AntiCrashy] {}", sb);

                    // Notify countermeasures
                    if (server != null) {
                        Countermeasures.onDeadlockDetected(server, sb.toString());
                    }

                    // Capture detailed thread dump
                    captureThreadDump("deadlock-detected");
                }

            } catch (InterruptedException e) {
                // Same interrupt handling as the other loops.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Deadlock detector error", e);
            }
        }
    }

    /**
     * First escalation level: reports severity 1 to Countermeasures, then writes a dump labelled
     * with the tick number, then tells online players.
     */
    private static void handleWarning(MinecraftServer server, long durationMs) {
        LOGGER.warn("[AntiCrashy] SLOW TICK: Tick {} running for {}ms (threshold: {}ms)",
            lastTickNumber, durationMs, Config.warningThresholdMs);

        // Update countermeasures system
        Countermeasures.onHangDetected(server, durationMs, 1);

        // Capture initial thread dump
        captureThreadDump("warning-" + lastTickNumber);

        if (Config.enableChatWarnings && server != null) {
            Component msg = Component.literal("\u00a7e\u00a7l[AntiCrashy] \u00a7cServer tick running slow! (" + (durationMs/1000) + "s) - monitoring...");
            // Sends from the monitor thread straight to every online player in the player list.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(msg);
            }
        }
    }

    /**
     * Second level, severity 2: unlike the others it also writes the full diagnostic file.
     */
    private static void handleCriticalHang(MinecraftServer server, long durationMs) {
        LOGGER.error("[AntiCrashy] CRITICAL HANG: Tick {} running for {}ms!",
            lastTickNumber, durationMs);

        // Update countermeasures system
        Countermeasures.onHangDetected(server, durationMs, 2);

        if (Config.enableChatWarnings && server != null) {
            // Config.criticalMessage is a template: {duration} becomes whole seconds and {tick}
            // the tick number, so a 31400 ms hang on tick 5000 fills in 31 and 5000.
            Component msg = Component.literal(Config.criticalMessage
                    .replace("{duration}", String.valueOf(durationMs / 1000))
                    .replace("{tick}", String.valueOf(lastTickNumber)));

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(msg);
            }
        }

        // Capture detailed thread dump
        threadDumpCount = 0;
        // With the counter just zeroed, this dump is written even if periodic dumps used up the
        // cap.
        captureThreadDump("critical-" + lastTickNumber);

        // Run full diagnostic
        captureFullDiagnostic(server, durationMs);
    }

    /**
     * Third level: reports severity 3 to Countermeasures, tells players and writes a dump; the
     * interrupting named in the log line is not done in this method.
     */
    private static void handleIntervention(MinecraftServer server, long durationMs) {
        LOGGER.error("[AntiCrashy] INTERVENTION: Tick {} running for {}ms - interrupting blocking threads",
            lastTickNumber, durationMs);

        // Update countermeasures system
        Countermeasures.onHangDetected(server, durationMs, 3);

        if (Config.enableChatWarnings && server != null) {
            Component msg = Component.literal("\u00a7c\u00a7l[AntiCrashy] INTERVENTION: Interrupting stuck threads (" + (durationMs/1000) + "s)...");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(msg);
            }
        }

        // Thread dump
        captureThreadDump("intervention-" + lastTickNumber);
    }

    /**
     * Fourth level: logs, reports severity 3, tells players and writes a dump after resetting the
     * counter.
     */
    private static void handleFullIntervention(MinecraftServer server, long durationMs) {
        LOGGER.error("[AntiCrashy] FULL INTERVENTION: Tick {} running for {}ms - all workers interrupted",
            lastTickNumber, durationMs);

        // Update countermeasures system
        Countermeasures.onHangDetected(server, durationMs, 3);

        if (Config.enableChatWarnings && server != null) {
            Component msg = Component.literal("\u00a74\u00a7l[AntiCrashy] FULL INTERVENTION: All chunk workers interrupted (" + (durationMs/1000) + "s)...");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(msg);
            }
        }

        // Thread dump
        threadDumpCount = 0;
        // The counter reset lets this dump through even when the cap was reached.
        captureThreadDump("full-intervention-" + lastTickNumber);
    }

    /**
     * Top level, severity 4: the restart delay shown to players comes from
     * Config.safeRestartDelaySec, while this method only logs, reports, notifies and dumps.
     */
    private static void handleEmergency(MinecraftServer server, long durationMs) {
        LOGGER.error("[AntiCrashy] EMERGENCY: Tick {} running for {}ms - scheduling restart",
            lastTickNumber, durationMs);

        // Update countermeasures system
        Countermeasures.onHangDetected(server, durationMs, 4);

        if (Config.enableChatWarnings && server != null) {
            Component msg = Component.literal("\u00a74\u00a7l[AntiCrashy] EMERGENCY: Server restart scheduled in " + Config.safeRestartDelaySec + "s (" + (durationMs/1000) + "s hang)...");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(msg);
            }
        }

        // Final emergency dump
        captureThreadDump("emergency-" + lastTickNumber);
    }

    // ========================================================================
    // Thread Dump Capture
    // ========================================================================

    /**
     * Captures a full thread dump and saves it to a file.
     */
    public static void captureThreadDump(String label) {
        // Both checks come before any file work, so a disabled option or a full quota costs
        // nothing.
        if (!Config.enableDetailedCrashLog) return;
        if (threadDumpCount >= Config.maxThreadDumps) return;

        try {
            // Relative to the working directory; createDirectories does nothing if the folder
            // exists.
            Path dir = Path.of("logs", "anticrashy");
            Files.createDirectories(dir);

            // Second resolution only: two dumps with the same label in one second resolve to the
            // same file, and Files.writeString's default options overwrite it.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path file = dir.resolve("thread-dump_" + label + "_" + timestamp + ".txt");

            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            // One snapshot of every live thread, including lock owners and locked monitors and
            // synchronizers, used for the whole thread section.
            ThreadInfo[] threadInfos = mxBean.dumpAllThreads(true, true);

            StringBuilder sb = new StringBuilder();
            sb.append("=== AntiCrashy Thread Dump ===\n");
            sb.append("Label: ").append(label).append("\n");
            sb.append("Timestamp: ").append(timestamp).append("\n");
            sb.append("Tick Number: ").append(lastTickNumber).append("\n");
            // Time since the last tick start, even when no tick is running, so between ticks it
            // shows time since the last start.
            sb.append("Tick Duration: ").append(System.currentTimeMillis() - lastTickStart.get()).append("ms\n");
            sb.append("Thread Count: ").append(threadInfos.length).append("\n");
            sb.append("In-Tick: ").append(inTick.get()).append("\n");
            // Reads Countermeasures state at dump time so the file records whether mitigation was
            // active.
            sb.append("Mitigating: ").append(Countermeasures.isMitigating()).append("\n\n");

            // Memory info
            Runtime runtime = Runtime.getRuntime();
            sb.append("=== Memory ===\n");
            sb.append("Free:  ").append(runtime.freeMemory() / 1024 / 1024).append(" MB\n");
            // Runtime figures cover only the currently committed heap; Max is the upper bound the
            // heap can grow to.
            sb.append("Used:  ").append((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024).append(" MB\n");
            sb.append("Total: ").append(runtime.totalMemory() / 1024 / 1024).append(" MB\n");
            sb.append("Max:   ").append(runtime.maxMemory() / 1024 / 1024).append(" MB\n\n");

            // Thread doing the capture; marked alongside the server thread
            Thread capturingThread = Thread.currentThread();

            // Threads appear in the order dumpAllThreads returns them.
            for (ThreadInfo info : threadInfos) {
                sb.append("\"").append(info.getThreadName()).append("\"");
                sb.append(" #").append(info.getThreadId());
                sb.append(" [").append(info.getThreadState()).append("]");

                // Matches by exact name, so a renamed server thread gets no marker.
                if (info.getThreadName().equals("Server thread") || info.getThreadName().equals(capturingThread.getName())) {
                    sb.append(" <<<< MAIN THREAD");
                }
                sb.append("\n");

                StackTraceElement[] stack = info.getStackTrace();
                if (stack != null && stack.length > 0) {
                    for (StackTraceElement element : stack) {
                        sb.append("    at ").append(element.toString()).append("\n");
                    }
                }

                // Set only for threads waiting to enter or acquire a lock; the owner's id is
                // printed next to its name.
                String lockOwnerName = info.getLockOwnerName();
                if (lockOwnerName != null) {
                    sb.append("  - waiting on lock held by: ").append("\"").append(lockOwnerName).append("\" #").append(info.getLockOwnerId()).append("\n");
                }
                sb.append("\n");
            }

            // Hang analysis section
            analyzeHang(sb);

            // The counter is incremented only after the write succeeds, so a failed write does not
            // use up the quota.
            Files.writeString(file, sb.toString());
            threadDumpCount++;

            LOGGER.info("[AntiCrashy] Thread dump saved: {}", file);

        } catch (Exception e) {
            // Errors are logged and swallowed so a failing dump never breaks the loop that asked
            // for it.
            LOGGER.error("[AntiCrashy] Failed to capture thread dump", e);
        }
    }

    /**
     * Analyzes the current state looking for common hang causes.
     */
    private static void analyzeHang(StringBuilder sb) {
        // Appends three parts to the caller's buffer: per-mod frame counts, pattern matches on the
        // top frame of blocked or waiting threads, and the recorded chunk and handler timings.
        sb.append("=== Hang Analysis ===\n");

        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] threadInfos = mxBean.dumpAllThreads(true, true);

        // Track which mods appear in stack frames
        Map<String, Integer> modHitCount = new ConcurrentHashMap<>();

        // Counts every frame, not every thread: one thread with three frames under the same prefix
        // adds 3 to that entry.
        for (ThreadInfo info : threadInfos) {
            StackTraceElement[] stack = info.getStackTrace();
            if (stack == null) continue;

            for (StackTraceElement element : stack) {
                String className = element.getClassName();
                String modId = identifyModFromClass(className);
                if (modId != null) {
                    modHitCount.merge(modId, 1, Integer::sum);
                }
            }
        }

        // Report mod involvement
        if (!modHitCount.isEmpty()) {
            sb.append("Mod involvement in stack traces (top 20):\n");
            // Sorted by count, highest first, and cut to 20; ties keep no set order.
            modHitCount.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(20)
                .forEach(entry -> sb.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append(" references\n"));
        }

        // Check for common hang patterns
        for (ThreadInfo info : threadInfos) {
            Thread.State state = info.getThreadState();
            // TIMED_WAITING threads are not examined, only BLOCKED and WAITING.
            if (state == Thread.State.BLOCKED || state == Thread.State.WAITING) {
                StackTraceElement[] stack = info.getStackTrace();
                if (stack != null && stack.length > 0) {
                    // Only the top frame is matched, so a wait deeper in the stack is not flagged.
                    String topFrame = stack[0].toString();

                    // Known hang patterns
                    if (topFrame.contains("ServerChunkCache") || topFrame.contains("ChunkMap") || topFrame.contains("managedBlock") || topFrame.contains("waitForTasks")) {
                        sb.append("!! CHUNK LOADING BLOCKING in thread: ").append(info.getThreadName()).append("\n");
                    }
                    if (topFrame.contains("ChunkGeneration") || topFrame.contains("NoiseRouter") || topFrame.contains("DensityFunction") || topFrame.contains("Structure")) {
                        sb.append("!! HEAVY CHUNK GENERATION in thread: ").append(info.getThreadName()).append("\n");
                    }
                    if (topFrame.contains("ConcurrentHashMap") || topFrame.contains("synchronized")) {
                        sb.append("!! LOCK CONTENTION in thread: ").append(info.getThreadName()).append("\n");
                    }
                    if (topFrame.contains("curios") || topFrame.contains("Curios")) {
                        sb.append("!! CURIOS EVENT in thread: ").append(info.getThreadName()).append("\n");
                    }
                    if (topFrame.contains("mowzie") || topFrame.contains("Mowzie") || topFrame.contains("Wroughtnaut")) {
                        sb.append("!! MOWZIE'S MOBS STRUCTURE in thread: ").append(info.getThreadName()).append("\n");
                    }
                }
            }
        }

        // Recorded slow chunk loads and event handlers
        if (!chunkLoadTimes.isEmpty()) {
            sb.append("\nChunk load hotspots:\n");
            chunkLoadTimes.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> sb.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append("ms total\n"));
        }

        // Shows the 10 handlers with the largest single recorded time.
        if (!eventHandlerTimes.isEmpty()) {
            sb.append("\nSlow event handlers:\n");
            eventHandlerTimes.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> sb.append("  ").append(entry.getKey()).append(": max ").append(entry.getValue()).append("ms\n"));
        }

        sb.append("\n");
    }

    /**
     * Attempts to identify which mod a class belongs to based on package name.
     */
    private static String identifyModFromClass(String className) {
        // Skip Minecraft/JVM classes
        if (className.startsWith("net.minecraft.") ||
            className.startsWith("java.") ||
            className.startsWith("sun.") ||
            className.startsWith("jdk.") ||
            className.startsWith("com.mojang.")) {
            // Platform and JDK frames are excluded so they never count toward any mod.
            return null;
        }

        // Known mod package prefixes
        String[][] modPrefixes = new String[][] {
            {"top.theillusivec4.curios", "curios"},
            {"com.github.alexthe666.", "mowziesmobs|iceandfire"},
            {"com.github.alexmodguy.", "alexsmobs"},
            {"org.embeddedt.", "modernfix"},
            {"me.jellysquid.", "lithium|sodium|phosphor"},
            {"de.mari_023.", "sable"},
            {"com.aetherteam.", "irons_spellbooks"},
            {"software.bernie.", "geckolib"},
            {"com.tterrag.", "create"},
            {"vazkii.", "quark|patchouli|psi"},
            {"mowzie.", "mowziesmobs"},
            {"com.mowzie.", "mowziesmobs"},
            {"team.chisel.", "chisel"},
            {"slimeknights.", "tinkers"},
            {"dev.shadowsoffire.", "apotheosis"},
            {"xyz.imrogue.", "sdlink"},
            {"com.henkel.", "sdlink"},
        };

        // The table is checked in order and the first match wins; contains also covers startsWith,
        // so a prefix anywhere in the class name matches.
        for (String[] prefix : modPrefixes) {
            if (className.startsWith(prefix[0]) || className.contains(prefix[0])) {
                return prefix[1];
            }
        }

        // Fall back to the first two package segments
        String[] parts = className.split("\\.");
        if (parts.length >= 3) {
            String potential = parts[0] + "." + parts[1];
            // Excludes two common roots; others such as "com.mojang" were already filtered above.
            if (!potential.equals("net.minecraft") && !potential.equals("java.lang")) {
                return potential;
            }
        }

        return null;
    }

    /**
     * Captures a full diagnostic dump on critical hang.
     */
    public static void captureFullDiagnostic(MinecraftServer server, long durationMs) {
        // Writes one report per call with no cap; the only callers shown are critical hangs, which
        // fire once per hang.
        if (!Config.enableDetailedCrashLog) return;

        try {
            Path dir = Path.of("logs", "anticrashy");
            Files.createDirectories(dir);

            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            // Like thread dumps, names resolve at second precision, so two reports in the same
            // second share a path.
            Path file = dir.resolve("crash-diagnostic_" + timestamp + ".log");

            StringBuilder sb = new StringBuilder();
            sb.append("+============================================================+\n");
            sb.append("|        AntiCrashy Server Hang Diagnostic Report            |\n");
            sb.append("+============================================================+\n\n");
            // A null server throws here and the whole report ends in the outer catch.
            sb.append("Server Version: ").append(server.getServerVersion()).append("\n");
            sb.append("Tick Number: ").append(lastTickNumber).append("\n");
            sb.append("Hang Duration: ").append(durationMs).append("ms (").append(durationMs/1000).append("s)\n");
            sb.append("Timestamp: ").append(timestamp).append("\n");
            sb.append("Mitigating: ").append(Countermeasures.isMitigating()).append("\n");
            sb.append("Interventions: ").append(Countermeasures.getInterventionCount()).append("\n\n");

            // OS info
            sb.append("=== OS Information ===\n");
            sb.append("OS: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append("\n");
            sb.append("Arch: ").append(System.getProperty("os.arch")).append("\n");
            sb.append("Available Processors: ").append(Runtime.getRuntime().availableProcessors()).append("\n\n");

            // Memory info
            Runtime runtime = Runtime.getRuntime();
            sb.append("=== JVM Memory ===\n");
            sb.append("Free:  ").append(runtime.freeMemory() / 1024 / 1024).append(" MB\n");
            sb.append("Used:  ").append((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024).append(" MB\n");
            sb.append("Total: ").append(runtime.totalMemory() / 1024 / 1024).append(" MB\n");
            sb.append("Max:   ").append(runtime.maxMemory() / 1024 / 1024).append(" MB\n\n");

            // Heap and non-heap usage via JMX
            try {
                MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage heapUsage = memBean.getHeapMemoryUsage();
                MemoryUsage nonHeapUsage = memBean.getNonHeapMemoryUsage();
                // getMax can be undefined for a heap, in which case the printed max is not a real
                // limit.
                sb.append("Heap: ").append(heapUsage.getUsed() / 1024 / 1024).append("MB used / ").append(heapUsage.getMax() / 1024 / 1024).append("MB max\n");
                sb.append("Non-Heap: ").append(nonHeapUsage.getUsed() / 1024 / 1024).append("MB used\n\n");
            } catch (Exception e) {
                // Ignore if not available
            }

            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            ThreadInfo[] threadInfos = mxBean.dumpAllThreads(true, true);

            // Thread state summary
            sb.append("=== All Thread States ===\n");
            // A plain count per state; forEach order is unspecified, so state lines may appear in
            // any order.
            Map<String, Integer> stateCounts = new ConcurrentHashMap<>();
            for (ThreadInfo info : threadInfos) {
                stateCounts.merge(info.getThreadState().toString(), 1, Integer::sum);
            }
            stateCounts.forEach((state, count) -> sb.append("  ").append(state).append(": ").append(count).append(" threads\n"));
            sb.append("Total: ").append(threadInfos.length).append(" threads\n\n");

            // Main thread
            sb.append("=== Main Thread (Server Thread) ===\n");
            // Stops at the first thread named "Server thread"; if none exists the section stays
            // empty.
            for (ThreadInfo info : threadInfos) {
                if ("Server thread".equals(info.getThreadName())) {
                    sb.append("State: ").append(info.getThreadState()).append("\n");
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack != null) {
                        for (StackTraceElement element : stack) {
                            sb.append("  at ").append(element.toString()).append("\n");
                        }
                    }
                    break;
                }
            }
            sb.append("\n");

            // Blocked threads
            sb.append("=== Blocked/Waiting Threads ===\n");
            // Lists the same states analyzeHang checks, BLOCKED and WAITING, with the owner of the
            // awaited lock when known.
            for (ThreadInfo info : threadInfos) {
                Thread.State state = info.getThreadState();
                if (state == Thread.State.BLOCKED || state == Thread.State.WAITING) {
                    sb.append("\n\"").append(info.getThreadName()).append("\" [").append(info.getThreadState()).append("]\n");
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack != null) {
                        for (StackTraceElement element : stack) {
                            sb.append("  at ").append(element.toString()).append("\n");
                        }
                    }
                    String lockOwnerName = info.getLockOwnerName();
                    if (lockOwnerName != null) {
                        sb.append("  blocked by: \"").append(lockOwnerName).append("\" #").append(info.getLockOwnerId()).append("\n");
                    }
                }
            }
            sb.append("\n");

            // Chunk loading threads
            sb.append("=== Chunk Loading/Generation Threads ===\n");
            for (ThreadInfo info : threadInfos) {
                String name = info.getThreadName();
                if (name == null) continue;
                // Matched by substring, case-sensitive, so any thread whose name contains one of
                // these words is listed, chunk-related or not.
                if (name.contains("Worker") || name.contains("Chunk") || name.contains("noise") || name.contains("ServerChunkCache")) {
                    sb.append("\"").append(name).append("\" [").append(info.getThreadState()).append("]\n");
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack != null && stack.length > 0) {
                        for (StackTraceElement element : stack) {
                            sb.append("  at ").append(element.toString()).append("\n");
                        }
                    }
                    sb.append("\n");
                }
            }

            // All thread stack traces
            sb.append("=== Full Thread Dump ===\n");
            // Unlike captureThreadDump, this listing does not mark the server thread, since it has
            // its own section above.
            for (ThreadInfo info : threadInfos) {
                sb.append("\"").append(info.getThreadName()).append("\" #").append(info.getThreadId()).append(" [").append(info.getThreadState()).append("]\n");
                StackTraceElement[] stack = info.getStackTrace();
                if (stack != null) {
                    for (StackTraceElement element : stack) {
                        sb.append("  at ").append(element.toString()).append("\n");
                    }
                }
                String lockOwnerName = info.getLockOwnerName();
                if (lockOwnerName != null) {
                    sb.append("  - locked by: \"").append(lockOwnerName).append("\" #").append(info.getLockOwnerId()).append("\n");
                }
                sb.append("\n");
            }

            // Hang analysis section
            analyzeHang(sb);

            Files.writeString(file, sb.toString());
            // Logged at error level so the report's location stands out in the server log.
            LOGGER.error("[AntiCrashy] Full diagnostic written to: {}", file);

        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to write full diagnostic", e);
        }
    }
}
