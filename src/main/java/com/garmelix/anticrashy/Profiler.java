/*
 * Samples every JVM thread from a background daemon thread and builds per-thread-name state counts
 * and top-frame tallies for a text report. start resets all shared state and launches
 * profilerLoop, which after each interval dumps all threads, keeps the dump in a bounded list and
 * folds each ThreadInfo into methodStats. stop clears the volatile flag and interrupts the thread.
 * generateReport reads methodStats, ranking threads by sample count and optionally naming a source
 * for each top frame through identifyMod; saveReport writes that text to a timestamped file.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class Profiler {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * The one switch shared by start, stop and the loop; volatile, so the loop sees the write made
     * by stop.
     */
    private static volatile boolean enabled = false;
    private static Thread profilerThread;
    /**
     * Held to Config.profilerMaxSamples by dropping the oldest entry; the list is synchronized per
     * call, so compound reads lock it explicitly.
     */
    private static final List<ProfileSample> samples = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by thread name, not by method, so threads sharing a name add into one entry.
     */
    private static final Map<String, MethodStats> methodStats = new ConcurrentHashMap<>();
    /**
     * Counts every sample ever taken in this run, including ones since dropped from samples.
     */
    private static final AtomicLong sampleCount = new AtomicLong(0);
    private static final AtomicInteger sampleIndex = new AtomicInteger(0);
    private static volatile long startTime = 0;
    
    public static void start() {
        // A second call while running does nothing, so only one sampling thread is started per
        // run.
        if (!Config.enableProfiler || enabled) return;
        
        enabled = true;
        startTime = System.currentTimeMillis();
        // Clearing before the new thread starts makes each report cover only the current run.
        samples.clear();
        methodStats.clear();
        sampleCount.set(0);
        sampleIndex.set(0);
        
        profilerThread = new Thread(() -> profilerLoop(), "AntiCrashy-Profiler");
        // Daemon, so the sampler never keeps the JVM alive by itself.
        profilerThread.setDaemon(true);
        profilerThread.setPriority(Thread.MIN_PRIORITY);
        profilerThread.start();
        
        LOGGER.info("[AntiCrashy] Profiler started");
    }
    
    public static void stop() {
        // The flag goes down first; the interrupt then wakes the loop from its sleep and its
        // InterruptedException handler breaks out.
        enabled = false;
        if (profilerThread != null) {
            profilerThread.interrupt();
            profilerThread = null;
        }
        LOGGER.info("[AntiCrashy] Profiler stopped, captured {} samples", sampleCount.get());
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    private static void profilerLoop() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        
        while (enabled) {
            try {
                // Sleeping first puts the first sample one interval after start.
                Thread.sleep(Config.profilerSampleIntervalMs);
                // stop may have run during the sleep, so the flag is checked again before dumping.
                if (!enabled) break;
                
                ThreadInfo[] threads = threadBean.dumpAllThreads(true, true);
                long timestamp = System.currentTimeMillis();
                
                ProfileSample sample = new ProfileSample(timestamp, threads);
                
                // Example: with a maximum of 3 and 3 held, the oldest is removed before the fourth
                // is added. Only this thread adds, so the size cannot pass the maximum.
                if (samples.size() >= Config.profilerMaxSamples) {
                    samples.remove(0);
                }
                samples.add(sample);
                sampleCount.incrementAndGet();
                
                for (ThreadInfo info : threads) {
                    String name = info.getThreadName();
                    Thread.State state = info.getThreadState();
                    // compute creates the entry the first time a name is seen. NEW and TERMINATED
                    // states raise only totalSamples, so the three percentages can add up to less
                    // than 100.
                    methodStats.compute(name, (k, v) -> {
                        if (v == null) v = new MethodStats();
                        v.totalSamples++;
                        if (state == Thread.State.RUNNABLE) v.runnableSamples++;
                        else if (state == Thread.State.BLOCKED) v.blockedSamples++;
                        else if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) v.waitingSamples++;
                        
                        StackTraceElement[] stack = info.getStackTrace();
                        if (stack != null && stack.length > 0) {
                            // The top frame is the method running at dump time, tallied as class
                            // name plus method name.
                            String top = stack[0].getClassName() + "." + stack[0].getMethodName();
                            v.topMethods.merge(top, 1, Integer::sum);
                        }
                        return v;
                    });
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt status and leaves the loop; any other exception is logged
                // and sampling continues at the next interval.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Profiler error", e);
            }
        }
    }
    
    /**
     * The copy is taken under the list's lock, so it cannot change while it is read. With 10
     * samples and count 3, start is 7 and indices 7 to 9 come back; a count of 0 gives an empty
     * list, and a negative count puts start past the size, where subList throws.
     */
    public static List<ProfileSample> getRecentSamples(int count) {
        synchronized(samples) {
            int start = Math.max(0, samples.size() - count);
            return new ArrayList<>(samples.subList(start, samples.size()));
        }
    }
    
    public static String generateReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== AntiCrashy Profiler Report ===\n");
        // Measured from the last start and still counting after stop.
        sb.append("Duration: ").append((System.currentTimeMillis() - startTime) / 1000).append("s\n");
        sb.append("Samples: ").append(sampleCount.get()).append("\n");
        sb.append("Interval: ").append(Config.profilerSampleIntervalMs).append("ms\n\n");
        
        sb.append("=== Thread Activity ===\n");
        
        List<Map.Entry<String, MethodStats>> sorted = new ArrayList<>(methodStats.entrySet());
        // Busiest threads first, ordered by totalSamples, largest to smallest.
        sorted.sort((a, b) -> Long.compare(b.getValue().totalSamples, a.getValue().totalSamples));
        
        for (Map.Entry<String, MethodStats> entry : sorted) {
            MethodStats stats = entry.getValue();
            // The guard avoids division by zero; 40 runnable of 50 samples gives 80.0%.
            double runnablePct = stats.totalSamples > 0 ? (stats.runnableSamples * 100.0 / stats.totalSamples) : 0;
            double blockedPct = stats.totalSamples > 0 ? (stats.blockedSamples * 100.0 / stats.totalSamples) : 0;
            
            sb.append(String.format("  %s: %.1f%% runnable, %.1f%% blocked, %.1f%% waiting (%d samples)\n",
                entry.getKey(), runnablePct, blockedPct, 
                stats.totalSamples > 0 ? (stats.waitingSamples * 100.0 / stats.totalSamples) : 0,
                stats.totalSamples));
            
            if (Config.profilerIncludeModAttribution && !stats.topMethods.isEmpty()) {
                List<Map.Entry<String, Integer>> topMethods = new ArrayList<>(stats.topMethods.entrySet());
                topMethods.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
                
                // At most five frames per thread, most frequent first; the order among equal
                // counts follows the map's iteration order.
                for (int i = 0; i < Math.min(5, topMethods.size()); i++) {
                    Map.Entry<String, Integer> me = topMethods.get(i);
                    String mod = identifyMod(me.getKey());
                    sb.append(String.format("    %s [%s]: %d\n", me.getKey(), mod, me.getValue()));
                }
            }
        }
        
        return sb.toString();
    }
    
    public static void saveReport() {
        try {
            // A relative path, so it resolves against the process's working directory.
            Path dir = Path.of("logs", "anticrashy");
            Files.createDirectories(dir);
            
            // The timestamp has one-second resolution, and writeString truncates an existing file,
            // so two saves in the same second keep only the later report.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path file = dir.resolve("profile-report_" + timestamp + ".txt");
            Files.writeString(file, generateReport());
            
            LOGGER.info("[AntiCrashy] Profiler report saved to {}", file);
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to save profiler report", e);
        }
    }
    
    /**
     * Works in three stages, and the first match wins: fixed platform prefixes, then the table in
     * order, then the first two name parts.
     */
    private static String identifyMod(String className) {
        if (className.startsWith("net.minecraft.") || className.startsWith("java.") || className.startsWith("com.mojang.")) {
            return "vanilla";
        }
        
        String[][] modPrefixes = {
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
        };
        
        for (String[] prefix : modPrefixes) {
            // Because contains also matches, a prefix found anywhere in the name counts:
            // "com.mowzie.X.run" contains "mowzie." and is matched by that earlier entry.
            if (className.startsWith(prefix[0]) || className.contains(prefix[0])) return prefix[1];
        }
        
        // The input ends in a method name, so "org.example.Foo.run" has four parts and yields
        // "org.example", while "Foo.run" has two and yields "unknown".
        String[] parts = className.split("\\.");
        if (parts.length >= 3) {
            String potential = parts[0] + "." + parts[1];
            if (!potential.equals("net.minecraft") && !potential.equals("java.lang")) {
                return potential;
            }
        }
        
        return "unknown";
    }
    
    /**
     * One dump: the ThreadInfo array as returned, plus the wall-clock time when it was taken.
     */
    static class ProfileSample {
        final long timestamp;
        final ThreadInfo[] threads;
        ProfileSample(long timestamp, ThreadInfo[] threads) {
            this.timestamp = timestamp;
            this.threads = threads;
        }
    }
    
    /**
     * Per-thread-name counters, written in compute on the sampling thread.
     */
    static class MethodStats {
        long totalSamples = 0;
        long runnableSamples = 0;
        long blockedSamples = 0;
        long waitingSamples = 0;
        final Map<String, Integer> topMethods = new ConcurrentHashMap<>();
    }
}
