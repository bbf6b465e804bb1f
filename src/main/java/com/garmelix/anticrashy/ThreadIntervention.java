package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;

/**
 * Thread intervention utilities for crash recovery.
 * 
 * Provides thread monitoring and safe interruption capabilities
 * to recover from infinite loops and deadlocks without hard restart.
 */
public class ThreadIntervention {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Patterns for known blocking threads
    private static final String[] BLOCKING_PATTERNS = {
        "ServerChunkCache",
        "managedBlock",
        "waitForTasks",
        "ChunkMap",
        "getChunk",
        "CompletableFuture",
        "LockSupport.park"
    };

    // Substrings of worker thread names
    private static final String[] WORKER_PATTERNS = {
        "Worker-Main",       // Vanilla: "Worker-Main-0", "Worker-Main-1", ...
        "Worker-",           // Vanilla: general "Worker-*"
        "ServerChunkCache",
        "noise",             // Noise generation threads
        "Chunk"              // Chunk loading threads
    };

    /**
     * Find the worker thread that the main thread is waiting on.
     * Combines thread dump analysis with scored heuristic.
     */
    public static Thread findBlockingThread(Thread mainThread) {
        // Step 1: If the main thread is waiting on a lock, return the thread holding it
        ThreadInfo mainInfo = findThreadInfo(mainThread.getName());
        // Returns null when no live thread carries the main thread's name.
        if (mainInfo == null) return null;

        // -1 means the main thread is waiting on no lock. Otherwise the lock holder is returned
        // without scoring.
        if (mainInfo.getLockOwnerId() != -1) {
            return findThreadById(mainInfo.getLockOwnerId());
        }

        // Step 2: Analyze main thread's stack for known blocking patterns
        StackTraceElement[] stack = mainInfo.getStackTrace();
        if (stack != null) {
            // This pass only logs at debug level. It does not change which thread is picked.
            for (StackTraceElement frame : stack) {
                String className = frame.getClassName();
                if (className.contains("ServerChunkCache")
                    || className.contains("managedBlock")
                    || className.contains("CompletableFuture")) {
                    // Main thread is waiting on chunk loading — log where
                    LOGGER.debug("[AntiCrashy] Main thread blocked at: {}", frame);
                }
            }
        }

        // Step 3: Pick the most likely worker thread
        // Use a scored heuristic: thread state + chunk generation frames → higher score
        ThreadInfo[] allThreads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, false);
        Thread bestCandidate = null;
        int bestScore = -1;

        for (ThreadInfo info : allThreads) {
            String name = info.getThreadName();
            if (name == null) continue;

            boolean isWorker = false;
            // A name counts as a worker if it contains any of these substrings; the first match is
            // enough.
            for (String pattern : WORKER_PATTERNS) {
                if (name.contains(pattern)) {
                    isWorker = true;
                    break;
                }
            }

            if (isWorker) {
                int score = 0;
                Thread.State state = info.getThreadState();

                // RUNNABLE workers are actively doing something (generating chunk?)
                if (state == Thread.State.RUNNABLE) score += 3;
                else if (state == Thread.State.BLOCKED) score += 2;
                else if (state == Thread.State.WAITING) score += 1;

                // If the worker is in chunk generation or NoiseRouter, that's a strong signal
                StackTraceElement[] frames = info.getStackTrace();
                if (frames != null) {
                    for (StackTraceElement frame : frames) {
                        String className = frame.getClassName();
                        String methodName = frame.getMethodName();
                        String fullName = className + "." + methodName;

                        // Points add up per frame, so a deep generation stack with many matching
                        // frames outscores a shallow one.
                        if (fullName.contains("DensityFunction") ||
                            fullName.contains("NoiseRouter") ||
                            fullName.contains("Structure") ||
                            fullName.contains("ChunkGeneration") ||
                            fullName.contains("NoiseChunk")) {
                            score += 5;
                        }
                        // Special: Mowzies/Wroughtnaut crash pattern
                        if (fullName.contains("Mowzies") || fullName.contains("Wroughtnaut")) {
                            score += 10;
                        }
                        if (fullName.contains("getChunk") || fullName.contains("ChunkMap")) {
                            score += 2;
                        }
                    }
                }

                // Ties keep the earlier thread. Any worker beats the start value of -1, even with
                // score 0.
                if (score > bestScore) {
                    bestScore = score;
                    // The thread is looked up by name, so if two threads share a name the first
                    // one found is returned.
                    bestCandidate = findThreadByName(name);
                }
            }
        }

        if (bestCandidate != null) {
            LOGGER.info("[AntiCrashy] Best blocking candidate: {} (score={})", bestCandidate.getName(), bestScore);
        }
        return bestCandidate;
    }

    /**
     * Interrupt all active chunk worker threads, for when
     * the specific stuck thread is not known.
     */
    public static void interruptAllChunkWorkers() {
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] threadInfos = mxBean.dumpAllThreads(false, false);

        for (ThreadInfo info : threadInfos) {
            String name = info.getThreadName();
            if (name == null) continue;

            for (String pattern : WORKER_PATTERNS) {
                if (name.contains(pattern)) {
                    Thread t = findThreadByName(name);
                    // Threads that already have the interrupt flag set are skipped, so repeated
                    // calls do not interrupt them again.
                    if (t != null && !t.isInterrupted()) {
                        Thread.State state = info.getThreadState();
                        // Only interrupt threads that are RUNNABLE or BLOCKED (active/stuck)
                        if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                            LOGGER.warn("[AntiCrashy] Interrupting chunk worker: {}", name);
                            safeInterrupt(t);
                        }
                    }
                    // Stops after the first matching pattern, so each thread is handled at most
                    // once.
                    break;
                }
            }
        }
    }

    /**
     * Safely interrupt a thread — skips null and the current thread.
     * Logs the action.
     */
    public static void safeInterrupt(Thread thread) {
        // Skipping the current thread keeps the caller from setting its own interrupt flag.
        if (thread == null || thread == Thread.currentThread()) return;

        try {
            thread.interrupt();
            LOGGER.info("[AntiCrashy] Interrupted thread: {} (state={})",
                thread.getName(), thread.getState());
        } catch (SecurityException e) {
            LOGGER.warn("[AntiCrashy] SecurityException interrupting {}: {}",
                thread.getName(), e.getMessage());
        }
    }

    /**
     * Try to interrupt a thread and force it out of any blocking API.
     * This handles Thread.sleep(), Object.wait(), LockSupport.park().
     * 
     * IMPORTANT: Will NOT interrupt the current thread.
     */
    public static void forceInterrupt(Thread thread) {
        if (thread == null) return;

        // Standard interrupt
        safeInterrupt(thread);

        // If the thread is still alive after 100ms, it likely ignored the interrupt
        try {
            // This blocks the calling thread for 100 ms.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            // Restores the caller's interrupt flag so it is not lost.
            Thread.currentThread().interrupt();
        }

        // This only logs. Nothing stronger is done to a thread that stays alive.
        if (thread.getState() != Thread.State.TERMINATED && thread.isAlive()) {
            LOGGER.warn("[AntiCrashy] Thread {} still alive after interrupt, state={}",
                thread.getName(), thread.getState());
        }
    }

    /**
     * Get a compact stack trace as a single string for logging.
     */
    public static String getTopFrames(Thread thread, int count) {
        StackTraceElement[] stack = thread.getStackTrace();
        if (stack == null || stack.length == 0) return "(no stack)";

        StringBuilder sb = new StringBuilder();
        // Stops at whichever is smaller, the requested count or the stack depth; a count of 0 or
        // less gives an empty string.
        int limit = Math.min(count, stack.length);
        for (int i = 0; i < limit; i++) {
            if (i > 0) sb.append(" -> ");
            sb.append(stack[i].toString());
        }
        return sb.toString();
    }

    private static ThreadInfo findThreadInfo(String name) {
        ThreadInfo[] all = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
        for (ThreadInfo info : all) {
            if (name.equals(info.getThreadName())) {
                return info;
            }
        }
        return null;
    }

    private static Thread findThreadByName(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) return t;
        }
        return null;
    }

    private static Thread findThreadById(long id) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getId() == id) return t;
        }
        return null;
    }
}
