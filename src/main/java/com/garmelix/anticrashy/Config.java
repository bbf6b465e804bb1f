/*
 * Declares the mod's common-side settings with NeoForge's ModConfigSpec and mirrors their values
 * into plain static fields that the rest of the program reads. The static initializer builds both
 * the spec and the Common holder in one pass. The Common constructor groups keys into named
 * sections such as detection and backup, and gives each numeric key a default and an allowed
 * range. register hands the spec to the mod container so the library loads the file. reload then
 * copies every current value into the matching static field, so those fields stay at Java defaults
 * until it has run at least once.
 */
package com.garmelix.anticrashy;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Central holder for the config spec, its value handles, and the flat static snapshot the rest of
 * the mod reads from.
 */
public class Config {
    /**
     * Built spec registered by register. Its key set is fixed once the static initializer
     * finishes, because every key is defined inside the Common constructor.
     */
    public static final ModConfigSpec COMMON_SPEC;
    /**
     * Holder of the typed value handles. reload reads each handle's get() from here, so this must
     * exist before reload can run.
     */
    public static final Common COMMON;

    static {
        // configure passes the fresh builder to the Common constructor, so every key is defined
        // before the builder turns them into a spec, and it returns both the Common instance and
        // the built spec as one pair.
        Pair<Common, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Common::new);
        // Left side is the Common instance holding the value handles, right side is the spec. Both
        // come from the same builder, so the handles belong to this spec.
        COMMON = pair.getLeft();
        COMMON_SPEC = pair.getRight();
    }

    /**
     * Must be called while the mod is being set up so the library knows about the file. Until the
     * file is loaded, reload has no values to copy.
     */
    public static void register(ModContainer modContainer) {
        // Registered as COMMON type, so the same settings apply on both client and dedicated
        // server, unlike SERVER or CLIENT configs.
        modContainer.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);
    }

    /**
     * Snapshot of the detection section. These fields stay 0, false or null until reload runs, and
     * later edits to the config file only reach them when reload runs again.
     */
    public static int warningThresholdMs;
    public static int criticalThresholdMs;
    public static int diagnosticIntervalMs;
    public static int maxThreadDumps;
    public static boolean enableChatWarnings;
    public static boolean enableDetailedCrashLog;
    public static boolean enableChunkDiagnosis;
    public static boolean broadcastSlowTickWarning;
    public static String warningMessage;
    public static String criticalMessage;
    public static int warningCooldownTicks;

    /**
     * Snapshot of the countermeasures section. Intervention thresholds are in milliseconds, except
     * safeRestartDelaySec, which is in seconds.
     */
    public static boolean enableCountermeasures;
    public static boolean enableThreadInterrupt;
    public static boolean enableWatchdogExtension;
    public static boolean enableSafeRestart;
    public static int interventionThresholdMs;
    public static int criticalInterventionThresholdMs;
    public static int emergencyRestartDelayMs;
    public static int safeRestartDelaySec;
    public static int chunkLoadTimeoutMs;

    /**
     * Snapshot of the advanced section. Percent fields are whole numbers, so 85 means 85 percent,
     * not 0.85.
     */
    public static boolean enableMemoryPressureDetection;
    public static int memoryPressureThresholdPercent;
    public static int memoryPressureCheckIntervalMs;
    public static boolean enableEntityTickTimeout;
    public static int entityTickTimeoutMs;
    public static boolean enableAutoTuneWatchdog;
    public static int autoTuneMinThresholdMs;
    public static int autoTuneMaxThresholdMs;
    public static boolean enableDeadlockDetection;
    public static int deadlockCheckIntervalMs;
    public static boolean enableChunkLoadIntervention;
    public static int chunkLoadInterventionThresholdMs;
    public static boolean enableCpuThrottleDetection;
    public static int cpuThrottleThresholdPercent;
    public static boolean enableCrashReportEnhancement;

    /**
     * Snapshot of the profiler section. With sample interval i ms and at most n samples, the
     * retained window is i times n ms: 100 times 6000 is 600000 ms.
     */
    public static boolean enableProfiler;
    public static int profilerSampleIntervalMs;
    public static int profilerMaxSamples;
    public static boolean profilerIncludeModAttribution;

    /**
     * Snapshot of the connection_protection section. Packet size is in bytes and the rate limit is
     * in milliseconds per IP.
     */
    public static boolean enableConnectionFloodProtection;
    public static int maxConnectionsPerIp;
    public static int connectionRateLimitMs;
    public static int maxPacketSizeBytes;
    public static int maxPacketsPerSecond;

    /**
     * Snapshot of the optimization section.
     */
    public static boolean enableHopperOptimization;
    public static boolean enableContainerOptimization;
    public static int maxHopperTransferPerTick;
    public static boolean enableMobSpawnThrottling;
    public static int maxMobSpawnsPerChunk;

    /**
     * Snapshot of the backup section. backupDirectory is stored exactly as the user wrote it, with
     * no path resolution done here.
     */
    public static boolean enableAutoBackup;
    public static String backupDirectory;
    public static int maxBackups;
    public static boolean backupBeforeRestart;
    public static boolean backupOnCrash;

    /**
     * Snapshot of the mod_conflicts section.
     */
    public static boolean enableModConflictDetection;
    public static boolean logModConflicts;
    public static boolean suggestModDisables;

    /**
     * Snapshot of the scheduled_restart section. restartSchedule and restartCommand are free
     * strings that the spec does not parse or check.
     */
    public static boolean enableScheduledRestart;
    public static String restartSchedule;
    public static int restartWarningMinutes;
    public static boolean restartOnlyIfEmpty;
    public static String restartCommand;

    /**
     * Copies each handle's current value into its static field, one assignment per key. Adding a
     * new setting takes three matching edits: a handle in Common, a define call in its
     * constructor, and a line here. If the line here is missing, the static field silently keeps
     * its old or default value.
     */
    public static void reload() {
        // Each get() unboxes to the field's primitive type. Values already passed the spec's range
        // check when the file was loaded, so warningThresholdMs here lies within 1000 to 600000.
        warningThresholdMs = COMMON.WARNING_THRESHOLD_MS.get();
        criticalThresholdMs = COMMON.CRITICAL_THRESHOLD_MS.get();
        diagnosticIntervalMs = COMMON.DIAGNOSTIC_INTERVAL_MS.get();
        maxThreadDumps = COMMON.MAX_THREAD_DUMPS.get();
        enableChatWarnings = COMMON.ENABLE_CHAT_WARNINGS.get();
        enableDetailedCrashLog = COMMON.ENABLE_DETAILED_CRASH_LOG.get();
        enableChunkDiagnosis = COMMON.ENABLE_CHUNK_DIAGNOSIS.get();
        broadcastSlowTickWarning = COMMON.BROADCAST_SLOW_TICK_WARNING.get();
        warningMessage = COMMON.WARNING_MESSAGE.get();
        criticalMessage = COMMON.CRITICAL_MESSAGE.get();
        warningCooldownTicks = COMMON.WARNING_COOLDOWN_TICKS.get();

        // The master enableCountermeasures flag is copied just like the individual flags. Nothing
        // here combines them, so readers must check both the master and the specific flag
        // themselves.
        enableCountermeasures = COMMON.ENABLE_COUNTERMEASURES.get();
        enableThreadInterrupt = COMMON.ENABLE_THREAD_INTERRUPT.get();
        enableWatchdogExtension = COMMON.ENABLE_WATCHDOG_EXTENSION.get();
        enableSafeRestart = COMMON.ENABLE_SAFE_RESTART.get();
        interventionThresholdMs = COMMON.INTERVENTION_THRESHOLD_MS.get();
        criticalInterventionThresholdMs = COMMON.CRITICAL_INTERVENTION_THRESHOLD_MS.get();
        emergencyRestartDelayMs = COMMON.EMERGENCY_RESTART_DELAY_MS.get();
        safeRestartDelaySec = COMMON.SAFE_RESTART_DELAY_SEC.get();
        chunkLoadTimeoutMs = COMMON.CHUNK_LOAD_TIMEOUT_MS.get();

        // The advanced block also holds the auto-tune min and max. Their ranges overlap between
        // 60000 and 120000, and the spec does not require min to be below max.
        enableMemoryPressureDetection = COMMON.ENABLE_MEMORY_PRESSURE_DETECTION.get();
        memoryPressureThresholdPercent = COMMON.MEMORY_PRESSURE_THRESHOLD_PERCENT.get();
        memoryPressureCheckIntervalMs = COMMON.MEMORY_PRESSURE_CHECK_INTERVAL_MS.get();
        enableEntityTickTimeout = COMMON.ENABLE_ENTITY_TICK_TIMEOUT.get();
        entityTickTimeoutMs = COMMON.ENTITY_TICK_TIMEOUT_MS.get();
        enableAutoTuneWatchdog = COMMON.ENABLE_AUTO_TUNE_WATCHDOG.get();
        autoTuneMinThresholdMs = COMMON.AUTO_TUNE_MIN_THRESHOLD_MS.get();
        autoTuneMaxThresholdMs = COMMON.AUTO_TUNE_MAX_THRESHOLD_MS.get();
        enableDeadlockDetection = COMMON.ENABLE_DEADLOCK_DETECTION.get();
        deadlockCheckIntervalMs = COMMON.DEADLOCK_CHECK_INTERVAL_MS.get();
        enableChunkLoadIntervention = COMMON.ENABLE_CHUNK_LOAD_INTERVENTION.get();
        chunkLoadInterventionThresholdMs = COMMON.CHUNK_LOAD_INTERVENTION_THRESHOLD_MS.get();
        enableCpuThrottleDetection = COMMON.ENABLE_CPU_THROTTLE_DETECTION.get();
        cpuThrottleThresholdPercent = COMMON.CPU_THROTTLE_THRESHOLD_PERCENT.get();
        enableCrashReportEnhancement = COMMON.ENABLE_CRASH_REPORT_ENHANCEMENT.get();

        // Profiler values are copied independently, so changing only the interval also changes the
        // covered time span. For example, 50 ms times 6000 samples covers 300000 ms, or 5 minutes.
        enableProfiler = COMMON.ENABLE_PROFILER.get();
        profilerSampleIntervalMs = COMMON.PROFILER_SAMPLE_INTERVAL_MS.get();
        profilerMaxSamples = COMMON.PROFILER_MAX_SAMPLES.get();
        profilerIncludeModAttribution = COMMON.PROFILER_INCLUDE_MOD_ATTRIBUTION.get();

        // Connection limits are copied as plain ints. maxPacketSizeBytes can be as small as 65536
        // bytes, which is 64 KiB, or as large as 33554432 bytes, which is 32 MiB.
        enableConnectionFloodProtection = COMMON.ENABLE_CONNECTION_FLOOD_PROTECTION.get();
        maxConnectionsPerIp = COMMON.MAX_CONNECTIONS_PER_IP.get();
        connectionRateLimitMs = COMMON.CONNECTION_RATE_LIMIT_MS.get();
        maxPacketSizeBytes = COMMON.MAX_PACKET_SIZE_BYTES.get();
        maxPacketsPerSecond = COMMON.MAX_PACKETS_PER_SECOND.get();

        // Hopper transfer is capped between 1 and 64 by the spec, so the copied value is never
        // zero.
        enableHopperOptimization = COMMON.ENABLE_HOPPER_OPTIMIZATION.get();
        enableContainerOptimization = COMMON.ENABLE_CONTAINER_OPTIMIZATION.get();
        maxHopperTransferPerTick = COMMON.MAX_HOPPER_TRANSFER_PER_TICK.get();
        enableMobSpawnThrottling = COMMON.ENABLE_MOB_SPAWN_THROTTLING.get();
        maxMobSpawnsPerChunk = COMMON.MAX_MOB_SPAWNS_PER_CHUNK.get();

        // String and int backup values are copied as loaded. maxBackups is at least 1, so at least
        // one backup is always allowed to stay.
        enableAutoBackup = COMMON.ENABLE_AUTO_BACKUP.get();
        backupDirectory = COMMON.BACKUP_DIRECTORY.get();
        maxBackups = COMMON.MAX_BACKUPS.get();
        backupBeforeRestart = COMMON.BACKUP_BEFORE_RESTART.get();
        backupOnCrash = COMMON.BACKUP_ON_CRASH.get();

        // Conflict flags are independent booleans, so logModConflicts can be true while
        // enableModConflictDetection is false.
        enableModConflictDetection = COMMON.ENABLE_MOD_CONFLICT_DETECTION.get();
        logModConflicts = COMMON.LOG_MOD_CONFLICTS.get();
        suggestModDisables = COMMON.SUGGEST_MOD_DISABLES.get();

        // The schedule string is copied without being parsed. A malformed value such as "daily 4"
        // reaches restartSchedule as it is.
        enableScheduledRestart = COMMON.ENABLE_SCHEDULED_RESTART.get();
        restartSchedule = COMMON.RESTART_SCHEDULE.get();
        restartWarningMinutes = COMMON.RESTART_WARNING_MINUTES.get();
        restartOnlyIfEmpty = COMMON.RESTART_ONLY_IF_EMPTY.get();
        restartCommand = COMMON.RESTART_COMMAND.get();
    }

    /**
     * Holds one typed handle per key. Handles are final and assigned only in the constructor, in
     * the same order they are defined on the builder.
     */
    public static class Common {
        public final ModConfigSpec.IntValue WARNING_THRESHOLD_MS;
        public final ModConfigSpec.IntValue CRITICAL_THRESHOLD_MS;
        public final ModConfigSpec.IntValue DIAGNOSTIC_INTERVAL_MS;
        public final ModConfigSpec.IntValue MAX_THREAD_DUMPS;
        public final ModConfigSpec.BooleanValue ENABLE_CHAT_WARNINGS;
        public final ModConfigSpec.BooleanValue ENABLE_DETAILED_CRASH_LOG;
        public final ModConfigSpec.BooleanValue ENABLE_CHUNK_DIAGNOSIS;
        public final ModConfigSpec.BooleanValue BROADCAST_SLOW_TICK_WARNING;
        public final ModConfigSpec.ConfigValue<String> WARNING_MESSAGE;
        public final ModConfigSpec.ConfigValue<String> CRITICAL_MESSAGE;
        public final ModConfigSpec.IntValue WARNING_COOLDOWN_TICKS;

        public final ModConfigSpec.BooleanValue ENABLE_COUNTERMEASURES;
        public final ModConfigSpec.BooleanValue ENABLE_THREAD_INTERRUPT;
        public final ModConfigSpec.BooleanValue ENABLE_WATCHDOG_EXTENSION;
        public final ModConfigSpec.BooleanValue ENABLE_SAFE_RESTART;
        public final ModConfigSpec.IntValue INTERVENTION_THRESHOLD_MS;
        public final ModConfigSpec.IntValue CRITICAL_INTERVENTION_THRESHOLD_MS;
        public final ModConfigSpec.IntValue EMERGENCY_RESTART_DELAY_MS;
        public final ModConfigSpec.IntValue SAFE_RESTART_DELAY_SEC;
        public final ModConfigSpec.IntValue CHUNK_LOAD_TIMEOUT_MS;

        public final ModConfigSpec.BooleanValue ENABLE_MEMORY_PRESSURE_DETECTION;
        public final ModConfigSpec.IntValue MEMORY_PRESSURE_THRESHOLD_PERCENT;
        public final ModConfigSpec.IntValue MEMORY_PRESSURE_CHECK_INTERVAL_MS;
        public final ModConfigSpec.BooleanValue ENABLE_ENTITY_TICK_TIMEOUT;
        public final ModConfigSpec.IntValue ENTITY_TICK_TIMEOUT_MS;
        public final ModConfigSpec.BooleanValue ENABLE_AUTO_TUNE_WATCHDOG;
        public final ModConfigSpec.IntValue AUTO_TUNE_MIN_THRESHOLD_MS;
        public final ModConfigSpec.IntValue AUTO_TUNE_MAX_THRESHOLD_MS;
        public final ModConfigSpec.BooleanValue ENABLE_DEADLOCK_DETECTION;
        public final ModConfigSpec.IntValue DEADLOCK_CHECK_INTERVAL_MS;
        public final ModConfigSpec.BooleanValue ENABLE_CHUNK_LOAD_INTERVENTION;
        public final ModConfigSpec.IntValue CHUNK_LOAD_INTERVENTION_THRESHOLD_MS;
        public final ModConfigSpec.BooleanValue ENABLE_CPU_THROTTLE_DETECTION;
        public final ModConfigSpec.IntValue CPU_THROTTLE_THRESHOLD_PERCENT;
        public final ModConfigSpec.BooleanValue ENABLE_CRASH_REPORT_ENHANCEMENT;

        public final ModConfigSpec.BooleanValue ENABLE_PROFILER;
        public final ModConfigSpec.IntValue PROFILER_SAMPLE_INTERVAL_MS;
        public final ModConfigSpec.IntValue PROFILER_MAX_SAMPLES;
        public final ModConfigSpec.BooleanValue PROFILER_INCLUDE_MOD_ATTRIBUTION;

        public final ModConfigSpec.BooleanValue ENABLE_CONNECTION_FLOOD_PROTECTION;
        public final ModConfigSpec.IntValue MAX_CONNECTIONS_PER_IP;
        public final ModConfigSpec.IntValue CONNECTION_RATE_LIMIT_MS;
        public final ModConfigSpec.IntValue MAX_PACKET_SIZE_BYTES;
        public final ModConfigSpec.IntValue MAX_PACKETS_PER_SECOND;

        public final ModConfigSpec.BooleanValue ENABLE_HOPPER_OPTIMIZATION;
        public final ModConfigSpec.BooleanValue ENABLE_CONTAINER_OPTIMIZATION;
        public final ModConfigSpec.IntValue MAX_HOPPER_TRANSFER_PER_TICK;
        public final ModConfigSpec.BooleanValue ENABLE_MOB_SPAWN_THROTTLING;
        public final ModConfigSpec.IntValue MAX_MOB_SPAWNS_PER_CHUNK;

        public final ModConfigSpec.BooleanValue ENABLE_AUTO_BACKUP;
        public final ModConfigSpec.ConfigValue<String> BACKUP_DIRECTORY;
        public final ModConfigSpec.IntValue MAX_BACKUPS;
        public final ModConfigSpec.BooleanValue BACKUP_BEFORE_RESTART;
        public final ModConfigSpec.BooleanValue BACKUP_ON_CRASH;

        public final ModConfigSpec.BooleanValue ENABLE_MOD_CONFLICT_DETECTION;
        public final ModConfigSpec.BooleanValue LOG_MOD_CONFLICTS;
        public final ModConfigSpec.BooleanValue SUGGEST_MOD_DISABLES;

        public final ModConfigSpec.BooleanValue ENABLE_SCHEDULED_RESTART;
        public final ModConfigSpec.ConfigValue<String> RESTART_SCHEDULE;
        public final ModConfigSpec.IntValue RESTART_WARNING_MINUTES;
        public final ModConfigSpec.BooleanValue RESTART_ONLY_IF_EMPTY;
        public final ModConfigSpec.ConfigValue<String> RESTART_COMMAND;

        /**
         * Each push opens a named section and the matching pop closes it, so a key's full path is
         * section plus key, for example detection.warningThresholdMs. Pushes and pops must stay
         * balanced, or later keys would be placed in the wrong section.
         */
        public Common(ModConfigSpec.Builder builder) {
            builder.push("detection");

            // defineInRange takes key, default, minimum and maximum. A loaded value outside 1000
            // to 600000 is rejected by the spec's range check.
            WARNING_THRESHOLD_MS = builder
                    .comment("Tick duration in ms before warning operators (default: 30000 = 30s)")
                    .defineInRange("warningThresholdMs", 30000, 1000, 600000);

            // The critical range tops out at 300000 while the warning range reaches 600000. The
            // spec checks each range on its own, so warning can be set higher than critical.
            CRITICAL_THRESHOLD_MS = builder
                    .comment("Tick duration in ms before capturing full diagnostics (default: 120000 = 2min)")
                    .defineInRange("criticalThresholdMs", 120000, 5000, 300000);

            // Together with maxThreadDumps, this limits the work done per hang. At the defaults,
            // 10 dumps taken 5000 ms apart span about 50000 ms.
            DIAGNOSTIC_INTERVAL_MS = builder
                    .comment("How often to capture thread dumps during a hang in ms (default: 5000)")
                    .defineInRange("diagnosticIntervalMs", 5000, 1000, 30000);

            // The minimum of 1 means at least one dump is allowed per hang event.
            MAX_THREAD_DUMPS = builder
                    .comment("Maximum number of thread dumps to capture per hang event (default: 10)")
                    .defineInRange("maxThreadDumps", 10, 1, 50);

            ENABLE_CHAT_WARNINGS = builder
                    .comment("Send chat warnings to operators when ticks are slow")
                    .define("enableChatWarnings", true);

            ENABLE_DETAILED_CRASH_LOG = builder
                    .comment("Write detailed diagnostic crash logs to logs/anticrashy/")
                    .define("enableDetailedCrashLog", true);

            ENABLE_CHUNK_DIAGNOSIS = builder
                    .comment("Attempt to diagnose which chunks/regions are causing the hang")
                    .define("enableChunkDiagnosis", true);

            BROADCAST_SLOW_TICK_WARNING = builder
                    .comment("Broadcast warning message to all players (not just ops)")
                    .define("broadcastSlowTickWarning", false);

            // Plain string keys defined with define have no range. Any text, including an empty
            // string, is accepted as it is.
            WARNING_MESSAGE = builder
                    .comment("Chat message sent to operators during slow ticks")
                    .define("warningMessage", "AntiCrashy: Server tick is running slow! Diagnostics collecting...");

            CRITICAL_MESSAGE = builder
                    .comment("Chat message sent when critical hang is detected")
                    .define("criticalMessage", "AntiCrashy CRITICAL: Server hang detected! Writing crash diagnostics...");

            // Measured in ticks, not milliseconds. At the usual 20 ticks per second, the 20 to
            // 1200 range is 1 to 60 seconds.
            WARNING_COOLDOWN_TICKS = builder
                    .comment("Minimum ticks between repeated warnings (default: 200 = 10s)")
                    .defineInRange("warningCooldownTicks", 200, 20, 1200);

            // Closes detection. Without it, the countermeasures keys would nest inside detection.
            builder.pop();

            builder.push("countermeasures");

            ENABLE_COUNTERMEASURES = builder
                    .comment("Enable active countermeasures against hangs (thread interrupt, restart, etc)")
                    .define("enableCountermeasures", true);

            ENABLE_THREAD_INTERRUPT = builder
                    .comment("Interrupt threads that are blocking the server tick")
                    .define("enableThreadInterrupt", true);

            ENABLE_WATCHDOG_EXTENSION = builder
                    .comment("Extend the watchdog timer during active mitigation")
                    .define("enableWatchdogExtension", true);

            ENABLE_SAFE_RESTART = builder
                    .comment("Enable graceful server restart on emergency hang")
                    .define("enableSafeRestart", true);

            // Default 60000 sits between warningThresholdMs 30000 and
            // criticalInterventionThresholdMs 120000. The ranges themselves do not enforce that
            // order.
            INTERVENTION_THRESHOLD_MS = builder
                    .comment("Tick duration before thread interrupt intervention (default: 60000 = 60s)")
                    .defineInRange("interventionThresholdMs", 60000, 10000, 300000);

            CRITICAL_INTERVENTION_THRESHOLD_MS = builder
                    .comment("Tick duration before full intervention with worker interrupt (default: 120000 = 2min)")
                    .defineInRange("criticalInterventionThresholdMs", 120000, 30000, 600000);

            // Allowed span is 60000 to 1800000 ms, which is 1 to 30 minutes.
            EMERGENCY_RESTART_DELAY_MS = builder
                    .comment("How long to wait before triggering emergency restart (default: 300000 = 5min)")
                    .defineInRange("emergencyRestartDelayMs", 300000, 60000, 1800000);

            // Measured in seconds, unlike the millisecond keys around it. The range 5 to 60 equals
            // 5000 to 60000 ms.
            SAFE_RESTART_DELAY_SEC = builder
                    .comment("Seconds to wait before safe restart completes (default: 10)")
                    .defineInRange("safeRestartDelaySec", 10, 5, 60);

            CHUNK_LOAD_TIMEOUT_MS = builder
                    .comment("Timeout for chunk loading on main thread in ms (default: 30000 = 30s)")
                    .defineInRange("chunkLoadTimeoutMs", 30000, 5000, 120000);

            builder.pop();

            builder.push("advanced");

            ENABLE_MEMORY_PRESSURE_DETECTION = builder
                    .comment("Detect JVM memory pressure and trigger GC/intervention before OOM")
                    .define("enableMemoryPressureDetection", true);

            // Range 50 to 95 keeps the trigger below a completely full heap. At 85 with a 4096 MB
            // heap, the trigger point is about 3482 MB used.
            MEMORY_PRESSURE_THRESHOLD_PERCENT = builder
                    .comment("Heap usage percentage to trigger memory pressure intervention (default: 85)")
                    .defineInRange("memoryPressureThresholdPercent", 85, 50, 95);

            MEMORY_PRESSURE_CHECK_INTERVAL_MS = builder
                    .comment("How often to check memory pressure in ms (default: 10000 = 10s)")
                    .defineInRange("memoryPressureCheckIntervalMs", 10000, 5000, 60000);

            ENABLE_ENTITY_TICK_TIMEOUT = builder
                    .comment("Detect and intervene when a single entity tick takes too long")
                    .define("enableEntityTickTimeout", true);

            ENTITY_TICK_TIMEOUT_MS = builder
                    .comment("Max ms a single entity tick can take before intervention (default: 5000 = 5s)")
                    .defineInRange("entityTickTimeoutMs", 5000, 1000, 30000);

            ENABLE_AUTO_TUNE_WATCHDOG = builder
                    .comment("Automatically adjust watchdog thresholds based on server performance")
                    .define("enableAutoTuneWatchdog", false);

            // Auto-tune bounds are only read when enableAutoTuneWatchdog is on. Its default of
            // false means these do nothing until enabled.
            AUTO_TUNE_MIN_THRESHOLD_MS = builder
                    .comment("Minimum watchdog threshold when auto-tuning (default: 30000 = 30s)")
                    .defineInRange("autoTuneMinThresholdMs", 30000, 10000, 120000);

            AUTO_TUNE_MAX_THRESHOLD_MS = builder
                    .comment("Maximum watchdog threshold when auto-tuning (default: 300000 = 5min)")
                    .defineInRange("autoTuneMaxThresholdMs", 300000, 60000, 600000);

            ENABLE_DEADLOCK_DETECTION = builder
                    .comment("Detect potential deadlocks in thread pools")
                    .define("enableDeadlockDetection", true);

            DEADLOCK_CHECK_INTERVAL_MS = builder
                    .comment("How often to check for deadlocks in ms (default: 30000 = 30s)")
                    .defineInRange("deadlockCheckIntervalMs", 30000, 10000, 120000);

            ENABLE_CHUNK_LOAD_INTERVENTION = builder
                    .comment("Intervene when chunk loading exceeds threshold on main thread")
                    .define("enableChunkLoadIntervention", true);

            // This range of 2000 to 60000 ms is separate from chunkLoadTimeoutMs in
            // countermeasures, so the two chunk settings are tuned independently.
            CHUNK_LOAD_INTERVENTION_THRESHOLD_MS = builder
                    .comment("Main thread chunk load time before intervention (default: 10000 = 10s)")
                    .defineInRange("chunkLoadInterventionThresholdMs", 10000, 2000, 60000);

            ENABLE_CPU_THROTTLE_DETECTION = builder
                    .comment("Detect CPU throttling / thermal throttling")
                    .define("enableCpuThrottleDetection", false);

            // Whole percent in 20 to 80. The default of 50 means a drop of half.
            CPU_THROTTLE_THRESHOLD_PERCENT = builder
                    .comment("CPU usage drop percentage to detect throttling (default: 50)")
                    .defineInRange("cpuThrottleThresholdPercent", 50, 20, 80);

            ENABLE_CRASH_REPORT_ENHANCEMENT = builder
                    .comment("Enhance vanilla crash reports with AntiCrashy diagnostics")
                    .define("enableCrashReportEnhancement", true);

            builder.pop();

            builder.push("profiler");

            ENABLE_PROFILER = builder
                    .comment("Enable integrated profiler for /anticrashy profile command")
                    .define("enableProfiler", true);

            // At the 10 ms minimum, 6000 samples cover only 60 seconds. At the 1000 ms maximum,
            // they cover 100 minutes.
            PROFILER_SAMPLE_INTERVAL_MS = builder
                    .comment("Profiler sample interval in ms (default: 100)")
                    .defineInRange("profilerSampleIntervalMs", 100, 10, 1000);

            // At the 60000 maximum and a 100 ms interval, retention spans 6000000 ms, which is 100
            // minutes.
            PROFILER_MAX_SAMPLES = builder
                    .comment("Maximum profiler samples to keep (default: 6000 = 10min at 100ms)")
                    .defineInRange("profilerMaxSamples", 6000, 100, 60000);

            PROFILER_INCLUDE_MOD_ATTRIBUTION = builder
                    .comment("Include mod attribution in profiler output")
                    .define("profilerIncludeModAttribution", true);

            builder.pop();

            builder.push("connection_protection");

            ENABLE_CONNECTION_FLOOD_PROTECTION = builder
                    .comment("Enable connection flood/DoS protection")
                    .define("enableConnectionFloodProtection", true);

            // The minimum of 1 means at least one connection per IP is always allowed.
            MAX_CONNECTIONS_PER_IP = builder
                    .comment("Max simultaneous connections per IP (default: 3)")
                    .defineInRange("maxConnectionsPerIp", 3, 1, 50);

            CONNECTION_RATE_LIMIT_MS = builder
                    .comment("Minimum ms between connections from same IP (default: 1000)")
                    .defineInRange("connectionRateLimitMs", 1000, 100, 10000);

            // The default 2097152 is 2 times 1048576 bytes. The bounds are powers of two from 2^16
            // to 2^25.
            MAX_PACKET_SIZE_BYTES = builder
                    .comment("Max packet size in bytes (default: 2097152 = 2MB)")
                    .defineInRange("maxPacketSizeBytes", 2097152, 65536, 33554432);

            MAX_PACKETS_PER_SECOND = builder
                    .comment("Max packets per second per player (default: 300)")
                    .defineInRange("maxPacketsPerSecond", 300, 50, 2000);

            builder.pop();

            builder.push("optimization");

            ENABLE_HOPPER_OPTIMIZATION = builder
                    .comment("Optimize hopper transfer rates to reduce tick lag")
                    .define("enableHopperOptimization", true);

            ENABLE_CONTAINER_OPTIMIZATION = builder
                    .comment("Optimize container (chest/furnace) tick handling")
                    .define("enableContainerOptimization", true);

            // The upper bound 64 equals the vanilla figure quoted in the comment, so the spec
            // cannot raise transfers above it.
            MAX_HOPPER_TRANSFER_PER_TICK = builder
                    .comment("Max items hopper can transfer per tick (default: 8, vanilla is 64)")
                    .defineInRange("maxHopperTransferPerTick", 8, 1, 64);

            ENABLE_MOB_SPAWN_THROTTLING = builder
                    .comment("Throttle mob spawns during high server load")
                    .define("enableMobSpawnThrottling", true);

            MAX_MOB_SPAWNS_PER_CHUNK = builder
                    .comment("Max natural mob spawns per chunk (default: 3)")
                    .defineInRange("maxMobSpawnsPerChunk", 3, 1, 20);

            builder.pop();

            builder.push("backup");

            ENABLE_AUTO_BACKUP = builder
                    .comment("Enable automatic world backups")
                    .define("enableAutoBackup", true);

            // Stored as a relative path string, and define does not check whether the directory
            // exists.
            BACKUP_DIRECTORY = builder
                    .comment("Backup directory (relative to server root)")
                    .define("backupDirectory", "backups/anticrashy");

            MAX_BACKUPS = builder
                    .comment("Maximum number of backups to keep (default: 10)")
                    .defineInRange("maxBackups", 10, 1, 100);

            BACKUP_BEFORE_RESTART = builder
                    .comment("Create backup before scheduled/emergency restart")
                    .define("backupBeforeRestart", true);

            // Defaults to false, unlike backupBeforeRestart. A crash-time backup happens only if
            // enabled explicitly.
            BACKUP_ON_CRASH = builder
                    .comment("Create backup when crash is detected")
                    .define("backupOnCrash", false);

            builder.pop();

            builder.push("mod_conflicts");

            ENABLE_MOD_CONFLICT_DETECTION = builder
                    .comment("Detect known problematic mod combinations")
                    .define("enableModConflictDetection", true);

            LOG_MOD_CONFLICTS = builder
                    .comment("Log detected mod conflicts to console")
                    .define("logModConflicts", true);

            SUGGEST_MOD_DISABLES = builder
                    .comment("Suggest disabling problematic mods in chat/logs")
                    .define("suggestModDisables", false);

            builder.pop();

            builder.push("scheduled_restart");

            ENABLE_SCHEDULED_RESTART = builder
                    .comment("Enable scheduled server restarts")
                    .define("enableScheduledRestart", false);

            // Plain define, so the stated 'daily HH:MM' or 'weekly DAY HH:MM' format is documented
            // for users but not checked here.
            RESTART_SCHEDULE = builder
                    .comment("Restart schedule: 'daily HH:MM' or 'weekly DAY HH:MM' (e.g. 'daily 04:00' or 'weekly sunday 04:00')")
                    .define("restartSchedule", "daily 04:00");

            RESTART_WARNING_MINUTES = builder
                    .comment("Minutes before restart to warn players (default: 10)")
                    .defineInRange("restartWarningMinutes", 10, 1, 60);

            RESTART_ONLY_IF_EMPTY = builder
                    .comment("Only restart if no players online")
                    .define("restartOnlyIfEmpty", false);

            // Any command text is accepted. The default "stop" is a single word with no leading
            // slash.
            RESTART_COMMAND = builder
                    .comment("Command to run for restart (default: 'stop' for graceful shutdown)")
                    .define("restartCommand", "stop");

            // Closes the last section, leaving the builder at the root so configure can build the
            // spec.
            builder.pop();
        }
    }
}
