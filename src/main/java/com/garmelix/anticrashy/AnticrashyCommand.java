/*
 * Registers the operator-only /anticrashy command tree with Brigadier and routes each subcommand
 * to a small handler that calls the monitoring, countermeasure, profiler, backup, connection and
 * restart components. Tab completion uses a fixed key list for config and a live thread listing
 * for interrupt. Every handler replies in colored chat text to the issuing source only, returns 1
 * on success and 0 on failure, and keeps no state of its own. The config subcommand writes
 * straight into static Config fields, and the profiler, backup and scheduled-restart handlers read
 * some of those same fields.
 */
package com.garmelix.anticrashy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * All members are static and the only fields are the logger and two constant completion helpers,
 * so handlers can run in any order without setup beyond register.
 */
public class AnticrashyCommand {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Feeds tab completion only; the switch in setConfig decides which keys are accepted. A name
     * added here but not there is suggested yet answered with "Unknown config key", and a name
     * handled there but missing here still works when typed by hand.
     */
    private static final List<String> CONFIG_KEYS = Arrays.asList(
        "warningThresholdMs", "criticalThresholdMs", "diagnosticIntervalMs", "maxThreadDumps",
        "enableChatWarnings", "enableDetailedCrashLog", "enableChunkDiagnosis",
        "broadcastSlowTickWarning", "warningMessage", "criticalMessage", "warningCooldownTicks",
        "enableCountermeasures", "enableThreadInterrupt", "enableWatchdogExtension",
        "enableSafeRestart", "interventionThresholdMs", "criticalInterventionThresholdMs",
        "emergencyRestartDelayMs", "safeRestartDelaySec", "chunkLoadTimeoutMs",
        "enableMemoryPressureDetection", "memoryPressureThresholdPercent", "memoryPressureCheckIntervalMs",
        "enableEntityTickTimeout", "entityTickTimeoutMs", "enableAutoTuneWatchdog",
        "autoTuneMinThresholdMs", "autoTuneMaxThresholdMs", "enableDeadlockDetection",
        "deadlockCheckIntervalMs", "enableChunkLoadIntervention", "chunkLoadInterventionThresholdMs",
        "enableCpuThrottleDetection", "cpuThrottleThresholdPercent", "enableCrashReportEnhancement",
        "enableProfiler", "profilerSampleIntervalMs", "profilerMaxSamples", "profilerIncludeModAttribution",
        "enableConnectionFloodProtection", "maxConnectionsPerIp", "connectionRateLimitMs",
        "maxPacketSizeBytes", "maxPacketsPerSecond", "enableHopperOptimization",
        "enableContainerOptimization", "maxHopperTransferPerTick", "enableMobSpawnThrottling",
        "maxMobSpawnsPerChunk", "enableAutoBackup", "backupDirectory", "maxBackups",
        "backupBeforeRestart", "backupOnCrash", "enableModConflictDetection",
        "logModConflicts", "suggestModDisables",
        "enableScheduledRestart", "restartSchedule", "restartWarningMinutes",
        "restartOnlyIfEmpty", "restartCommand"
    );

    /**
     * SharedSuggestionProvider.suggest offers only the keys that match the partial word already
     * typed, so typing "backup" narrows the list to backupDirectory, backupBeforeRestart and
     * backupOnCrash.
     */
    private static final SuggestionProvider<CommandSourceStack> CONFIG_KEY_SUGGESTIONS = (ctx, builder) ->
        SharedSuggestionProvider.suggest(CONFIG_KEYS, builder);

    /**
     * Builds the list fresh on every completion request, so it reflects threads alive at that
     * moment; names are added without filtering against the typed text.
     */
    private static final SuggestionProvider<CommandSourceStack> THREAD_NAME_SUGGESTIONS = (ctx, builder) -> {
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        // Both flags false skip locked-monitor and synchronizer data, which this list never needs
        // and which makes the dump costlier.
        ThreadInfo[] threads = mxBean.dumpAllThreads(false, false);
        for (ThreadInfo info : threads) {
            builder.suggest(info.getThreadName());
        }
        // The builder already holds every suggestion, so the future returned here is already
        // complete.
        return builder.buildFuture();
    };

    /**
     * Builds one tree: "thread" and "value" are greedy strings so thread names and chat messages
     * containing spaces survive intact, while "key" is a single word. The delay argument is
     * bounded to 5..300 by Brigadier itself, so an input like "restart 2" fails parsing before
     * queueRestart runs, and a bare "restart" takes the 10-second overload.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("anticrashy")
                // Operators only, at the level of the server's own stop: the tree can restart the
                // server, interrupt threads and rewrite the config.
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("status")
                    .executes(ctx -> showStatus(ctx.getSource())))
                .then(Commands.literal("dump")
                    .executes(ctx -> dumpDiagnostics(ctx.getSource())))
                .then(Commands.literal("interrupt")
                    .then(Commands.argument("thread", StringArgumentType.greedyString())
                        .suggests(THREAD_NAME_SUGGESTIONS)
                        .executes(ctx -> interruptThread(ctx.getSource(),
                            StringArgumentType.getString(ctx, "thread")))))
                .then(Commands.literal("config")
                    .then(Commands.argument("key", StringArgumentType.word())
                        .suggests(CONFIG_KEY_SUGGESTIONS)
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> setConfig(ctx.getSource(),
                                StringArgumentType.getString(ctx, "key"),
                                StringArgumentType.getString(ctx, "value"))))))
                .then(Commands.literal("restart")
                    .executes(ctx -> queueRestart(ctx.getSource()))
                    .then(Commands.argument("delay", IntegerArgumentType.integer(5, 300))
                        .executes(ctx -> queueRestart(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "delay")))))
                .then(Commands.literal("cancel")
                    .executes(ctx -> cancelActions(ctx.getSource())))
                .then(Commands.literal("profile")
                    .then(Commands.literal("start")
                        .executes(ctx -> profilerStart(ctx.getSource())))
                    .then(Commands.literal("stop")
                        .executes(ctx -> profilerStop(ctx.getSource())))
                    .then(Commands.literal("report")
                        .executes(ctx -> profilerReport(ctx.getSource())))
                    .then(Commands.literal("save")
                        .executes(ctx -> profilerSave(ctx.getSource()))))
                .then(Commands.literal("connections")
                    .executes(ctx -> showConnections(ctx.getSource())))
                .then(Commands.literal("backup")
                    .then(Commands.literal("create")
                        .executes(ctx -> backupCreate(ctx.getSource())))
                    .then(Commands.literal("status")
                        .executes(ctx -> backupStatus(ctx.getSource()))))
                .then(Commands.literal("scheduled_restart")
                    .then(Commands.literal("enable")
                        .executes(ctx -> scheduledRestartEnable(ctx.getSource())))
                    .then(Commands.literal("disable")
                        .executes(ctx -> scheduledRestartDisable(ctx.getSource())))
                    .then(Commands.literal("status")
                        .executes(ctx -> scheduledRestartStatus(ctx.getSource())))
                    .then(Commands.literal("reschedule")
                        .executes(ctx -> scheduledRestartReschedule(ctx.getSource()))))
                .then(Commands.literal("help")
                    .executes(ctx -> showHelp(ctx.getSource())))
        );
    }

    /**
     * Assembles one multi-line chat message from monitor and countermeasure flags, heap figures
     * and a thread-state census, then sends it once. The character after each § is a Minecraft
     * color code, so appending "cYES" after "§" shows a red YES and "aNO" a green NO.
     */
    private static int showStatus(CommandSourceStack source) {
        StringBuilder sb = new StringBuilder();
        sb.append("§6=== AntiCrashy Status ===\n");
        sb.append("§7Monitor: §a").append(TickMonitor.isRunning() ? "ACTIVE" : "INACTIVE").append("\n");
        sb.append("§7Mitigating: §").append(Countermeasures.isMitigating() ? "cYES" : "aNO").append("\n");
        sb.append("§7Watchdog Extended: §").append(Countermeasures.isWatchdogExtended() ? "eYES" : "aNO").append("\n");
        sb.append("§7Interventions: §e").append(Countermeasures.getInterventionCount()).append("\n");

        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap currently committed minus its free part, not the maximum.
        // Integer division by 1,048,576 truncates, so 1,610,612,736 bytes shows as 1536 MB and
        // anything below 1 MB shows as 0.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMB = runtime.maxMemory() / (1024 * 1024);
        sb.append("§7Memory: §e").append(usedMB).append("§7/§e").append(maxMB).append(" MB\n");

        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] threads = mxBean.dumpAllThreads(false, false);
        long blocked = 0, waiting = 0, runnable = 0;
        for (ThreadInfo t : threads) {
            // NEW and TERMINATED threads fall to the default branch and are not counted, so
            // runnable + waiting + blocked can be smaller than the Total line; WAITING and
            // TIMED_WAITING are merged into one count.
            switch (t.getThreadState()) {
                case BLOCKED -> blocked++;
                case WAITING, TIMED_WAITING -> waiting++;
                case RUNNABLE -> runnable++;
                default -> {}
            }
        }
        sb.append("§7Threads: §a").append(runnable).append(" §7runnable, ");
        sb.append("§e").append(waiting).append(" §7waiting, ");
        sb.append("§c").append(blocked).append(" §7blocked\n");
        // Last line of the message, so it carries no trailing newline.
        sb.append("§7Total: §f").append(threads.length);

        // The false flag keeps the reply from being broadcast to other operators; the lambda
        // builds the component from the finished text.
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * Runs both captures on the thread executing the command, first the plain thread dump tagged
     * "command-dump", then the full diagnostic with 0 as its second argument. The final message is
     * fixed text and is sent whatever the two calls did.
     */
    private static int dumpDiagnostics(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§e[AntiCrashy] Capturing thread dump..."), false);
        TickMonitor.captureThreadDump("command-dump");
        TickMonitor.captureFullDiagnostic(server(source), 0);
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Dump saved to logs/anticrashy/"), false);
        return 1;
    }

    private static int interruptThread(CommandSourceStack source, String threadName) {
        // Compares names case-insensitively against every live thread and stops at the first hit.
        // The key order of getAllStackTraces is unspecified, so when several threads share a name,
        // only one of them, chosen arbitrarily, is interrupted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equalsIgnoreCase(threadName)) {
                // The command runs on the thread that would be matched here; interrupting it would
                // set the interrupt flag on the caller itself, so that case is refused with a
                // failure.
                if (t == Thread.currentThread()) {
                    source.sendFailure(Component.literal("§cCannot interrupt the current thread"));
                    return 0;
                }
                ThreadIntervention.safeInterrupt(t);
                // The state in the reply is read after safeInterrupt returns, so it shows the
                // thread just after the interrupt request, for example still RUNNABLE if the
                // thread ignores interrupts.
                source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Interrupted thread: " + threadName +
                    " (state=" + t.getState() + ")"), false);
                return 1;
            }
        }
        // Reached only when no live thread name matches, for example when the thread exited
        // between tab completion and execution.
        source.sendFailure(Component.literal("§cThread not found: " + threadName));
        return 0;
    }

    /**
     * Maps each key to one static Config field and parses the raw value by that field's type:
     * Integer.parseInt for numbers, Boolean.parseBoolean for flags, and the text as given for
     * strings. No ranges are checked, and the success message echoes the raw input rather than the
     * parsed value.
     */
    private static int setConfig(CommandSourceStack source, String key, String value) {
        try {
            switch (key) {
                case "warningThresholdMs" -> Config.warningThresholdMs = Integer.parseInt(value);
                case "criticalThresholdMs" -> Config.criticalThresholdMs = Integer.parseInt(value);
                case "diagnosticIntervalMs" -> Config.diagnosticIntervalMs = Integer.parseInt(value);
                case "maxThreadDumps" -> Config.maxThreadDumps = Integer.parseInt(value);
                // Boolean.parseBoolean never throws: only "true" in any letter case gives true, so
                // a value of "yes" stores false and still reports "Config updated:
                // enableChatWarnings = yes".
                case "enableChatWarnings" -> Config.enableChatWarnings = Boolean.parseBoolean(value);
                case "enableDetailedCrashLog" -> Config.enableDetailedCrashLog = Boolean.parseBoolean(value);
                case "enableChunkDiagnosis" -> Config.enableChunkDiagnosis = Boolean.parseBoolean(value);
                case "broadcastSlowTickWarning" -> Config.broadcastSlowTickWarning = Boolean.parseBoolean(value);
                // Greedy parsing keeps spaces, so a whole sentence, including § color codes, is
                // stored as the message.
                case "warningMessage" -> Config.warningMessage = value;
                case "criticalMessage" -> Config.criticalMessage = value;
                case "warningCooldownTicks" -> Config.warningCooldownTicks = Integer.parseInt(value);
                case "enableCountermeasures" -> Config.enableCountermeasures = Boolean.parseBoolean(value);
                case "enableThreadInterrupt" -> Config.enableThreadInterrupt = Boolean.parseBoolean(value);
                case "enableWatchdogExtension" -> Config.enableWatchdogExtension = Boolean.parseBoolean(value);
                case "enableSafeRestart" -> Config.enableSafeRestart = Boolean.parseBoolean(value);
                case "interventionThresholdMs" -> Config.interventionThresholdMs = Integer.parseInt(value);
                case "criticalInterventionThresholdMs" -> Config.criticalInterventionThresholdMs = Integer.parseInt(value);
                case "emergencyRestartDelayMs" -> Config.emergencyRestartDelayMs = Integer.parseInt(value);
                case "safeRestartDelaySec" -> Config.safeRestartDelaySec = Integer.parseInt(value);
                case "chunkLoadTimeoutMs" -> Config.chunkLoadTimeoutMs = Integer.parseInt(value);
                case "enableMemoryPressureDetection" -> Config.enableMemoryPressureDetection = Boolean.parseBoolean(value);
                case "memoryPressureThresholdPercent" -> Config.memoryPressureThresholdPercent = Integer.parseInt(value);
                case "memoryPressureCheckIntervalMs" -> Config.memoryPressureCheckIntervalMs = Integer.parseInt(value);
                case "enableEntityTickTimeout" -> Config.enableEntityTickTimeout = Boolean.parseBoolean(value);
                case "entityTickTimeoutMs" -> Config.entityTickTimeoutMs = Integer.parseInt(value);
                case "enableAutoTuneWatchdog" -> Config.enableAutoTuneWatchdog = Boolean.parseBoolean(value);
                case "autoTuneMinThresholdMs" -> Config.autoTuneMinThresholdMs = Integer.parseInt(value);
                case "autoTuneMaxThresholdMs" -> Config.autoTuneMaxThresholdMs = Integer.parseInt(value);
                case "enableDeadlockDetection" -> Config.enableDeadlockDetection = Boolean.parseBoolean(value);
                case "deadlockCheckIntervalMs" -> Config.deadlockCheckIntervalMs = Integer.parseInt(value);
                case "enableChunkLoadIntervention" -> Config.enableChunkLoadIntervention = Boolean.parseBoolean(value);
                case "chunkLoadInterventionThresholdMs" -> Config.chunkLoadInterventionThresholdMs = Integer.parseInt(value);
                case "enableCpuThrottleDetection" -> Config.enableCpuThrottleDetection = Boolean.parseBoolean(value);
                case "cpuThrottleThresholdPercent" -> Config.cpuThrottleThresholdPercent = Integer.parseInt(value);
                case "enableCrashReportEnhancement" -> Config.enableCrashReportEnhancement = Boolean.parseBoolean(value);
                case "enableProfiler" -> Config.enableProfiler = Boolean.parseBoolean(value);
                case "profilerSampleIntervalMs" -> Config.profilerSampleIntervalMs = Integer.parseInt(value);
                case "profilerMaxSamples" -> Config.profilerMaxSamples = Integer.parseInt(value);
                case "profilerIncludeModAttribution" -> Config.profilerIncludeModAttribution = Boolean.parseBoolean(value);
                case "enableConnectionFloodProtection" -> Config.enableConnectionFloodProtection = Boolean.parseBoolean(value);
                case "maxConnectionsPerIp" -> Config.maxConnectionsPerIp = Integer.parseInt(value);
                case "connectionRateLimitMs" -> Config.connectionRateLimitMs = Integer.parseInt(value);
                case "maxPacketSizeBytes" -> Config.maxPacketSizeBytes = Integer.parseInt(value);
                case "maxPacketsPerSecond" -> Config.maxPacketsPerSecond = Integer.parseInt(value);
                case "enableHopperOptimization" -> Config.enableHopperOptimization = Boolean.parseBoolean(value);
                case "enableContainerOptimization" -> Config.enableContainerOptimization = Boolean.parseBoolean(value);
                case "maxHopperTransferPerTick" -> Config.maxHopperTransferPerTick = Integer.parseInt(value);
                case "enableMobSpawnThrottling" -> Config.enableMobSpawnThrottling = Boolean.parseBoolean(value);
                case "maxMobSpawnsPerChunk" -> Config.maxMobSpawnsPerChunk = Integer.parseInt(value);
                case "enableAutoBackup" -> Config.enableAutoBackup = Boolean.parseBoolean(value);
                case "backupDirectory" -> Config.backupDirectory = value;
                case "maxBackups" -> Config.maxBackups = Integer.parseInt(value);
                case "backupBeforeRestart" -> Config.backupBeforeRestart = Boolean.parseBoolean(value);
                case "backupOnCrash" -> Config.backupOnCrash = Boolean.parseBoolean(value);
                case "enableModConflictDetection" -> Config.enableModConflictDetection = Boolean.parseBoolean(value);
                case "logModConflicts" -> Config.logModConflicts = Boolean.parseBoolean(value);
                case "suggestModDisables" -> Config.suggestModDisables = Boolean.parseBoolean(value);
                case "enableScheduledRestart" -> Config.enableScheduledRestart = Boolean.parseBoolean(value);
                case "restartSchedule" -> Config.restartSchedule = value;
                case "restartWarningMinutes" -> Config.restartWarningMinutes = Integer.parseInt(value);
                case "restartOnlyIfEmpty" -> Config.restartOnlyIfEmpty = Boolean.parseBoolean(value);
                case "restartCommand" -> Config.restartCommand = value;
                // Returning from inside the try exits before the success message, so an unknown
                // key changes nothing and reports only the failure.
                default -> {
                    source.sendFailure(Component.literal("§cUnknown config key: " + key));
                    return 0;
                }
            }
            source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Config updated: " + key + " = " + value), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§cInvalid value: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Default delay of 10 seconds, which lies inside the 5..300 range the argument form enforces.
     */
    private static int queueRestart(CommandSourceStack source) {
        return queueRestart(source, 10);
    }

    /**
     * The delay is in seconds and is passed on unchanged; the announcement goes out before the
     * restart is handed to SafeRestartHandler.
     */
    private static int queueRestart(CommandSourceStack source, int delay) {
        source.sendSuccess(() -> Component.literal("§e[AntiCrashy] Scheduling restart in " + delay + " seconds..."), false);
        SafeRestartHandler.scheduleRestart(server(source), delay);
        return 1;
    }

    /**
     * Cancels any pending safe restart and clears active mitigation through the hang-resolved
     * path, then reports success whether or not anything was pending. The schedule kept by
     * ScheduledRestart is left alone; scheduled_restart disable is the route for that.
     */
    private static int cancelActions(CommandSourceStack source) {
        SafeRestartHandler.cancelRestart();
        Countermeasures.onHangResolved();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] All actions cancelled, mitigations cleared"), false);
        return 1;
    }

    private static int profilerStart(CommandSourceStack source) {
        // Gated on the config flag, which config enableProfiler can switch at run time, so a
        // refused start can be allowed without a server restart.
        if (!Config.enableProfiler) {
            source.sendFailure(Component.literal("§cProfiler is disabled in config"));
            return 0;
        }
        Profiler.start();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Profiler started"), false);
        return 1;
    }

    private static int profilerStop(CommandSourceStack source) {
        // No gate here, so stop is accepted whatever the profiler's current state.
        Profiler.stop();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Profiler stopped"), false);
        return 1;
    }

    private static int profilerReport(CommandSourceStack source) {
        // Needs Profiler.isEnabled(); the failure text points the user to the start subcommand.
        // The whole generated report goes into one chat message.
        if (!Profiler.isEnabled()) {
            source.sendFailure(Component.literal("§cProfiler is not running. Use /anticrashy profile start"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§e[AntiCrashy] Profiler Report:\n" + Profiler.generateReport()), false);
        return 1;
    }

    private static int profilerSave(CommandSourceStack source) {
        // Same gate as report. The reply names a fixed folder and is sent without checking the
        // outcome of saveReport.
        if (!Profiler.isEnabled()) {
            source.sendFailure(Component.literal("§cProfiler is not running"));
            return 0;
        }
        Profiler.saveReport();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Profiler report saved to logs/anticrashy/"), false);
        return 1;
    }

    private static int showConnections(CommandSourceStack source) {
        // ConnectionProtection.getStatus() supplies the full reply text, colors included.
        source.sendSuccess(() -> Component.literal(ConnectionProtection.getStatus()), false);
        return 1;
    }

    private static int backupCreate(CommandSourceStack source) {
        // Manual backups are refused whenever enableAutoBackup is false, so turning off automatic
        // backups in config also blocks this command; "manual" is the label passed to the backup.
        if (!Config.enableAutoBackup) {
            source.sendFailure(Component.literal("§cAuto backup is disabled in config"));
            return 0;
        }
        BackupManager.createBackup("manual");
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Manual backup created"), false);
        return 1;
    }

    private static int backupStatus(CommandSourceStack source) {
        // BackupManager supplies the whole reply text.
        source.sendSuccess(() -> Component.literal(BackupManager.getStatus()), false);
        return 1;
    }

    private static int scheduledRestartEnable(CommandSourceStack source) {
        // The flag is set before reschedule is called, so reschedule already runs with scheduled
        // restarts switched on.
        Config.enableScheduledRestart = true;
        ScheduledRestart.reschedule();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Scheduled restart enabled"), false);
        return 1;
    }

    private static int scheduledRestartDisable(CommandSourceStack source) {
        // Clears the flag and then cancels whatever ScheduledRestart currently holds.
        Config.enableScheduledRestart = false;
        ScheduledRestart.cancel();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Scheduled restart disabled"), false);
        return 1;
    }

    private static int scheduledRestartStatus(CommandSourceStack source) {
        // ScheduledRestart supplies the whole reply text.
        source.sendSuccess(() -> Component.literal(ScheduledRestart.getStatus()), false);
        return 1;
    }

    private static int scheduledRestartReschedule(CommandSourceStack source) {
        // Calls reschedule without touching enableScheduledRestart, so it runs under whatever the
        // flag currently holds.
        ScheduledRestart.reschedule();
        source.sendSuccess(() -> Component.literal("§a[AntiCrashy] Scheduled restart rescheduled"), false);
        return 1;
    }

    /**
     * Static help text listing each subcommand; keep it matched by hand to the tree built in
     * register, since nothing derives one from the other.
     */
    private static int showHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
            "§6=== AntiCrashy Commands ===\n" +
            "§7/anticrashy status §- Show current status\n" +
            "§7/anticrashy dump §- Capture diagnostics\n" +
            "§7/anticrashy interrupt <thread> §- Interrupt a thread\n" +
            "§7/anticrashy config <key> <value> §- Update config (tab completion)\n" +
            "§7/anticrashy restart [delay] §- Queue safe restart\n" +
            "§7/anticrashy cancel §- Cancel all actions\n" +
            "§7/anticrashy profile start|stop|report|save §- Profiler control\n" +
            "§7/anticrashy connections §- Show connection protection status\n" +
            "§7/anticrashy backup create|status §- Backup management\n" +
            "§7/anticrashy scheduled_restart enable|disable|status|reschedule §- Scheduled restart\n" +
            "§7/anticrashy help §- Show this help"
        ), false);
        return 1;
    }

    /**
     * Reaches the running server through the command source, for the handlers that pass it to
     * TickMonitor and SafeRestartHandler.
     */
    private static MinecraftServer server(CommandSourceStack source) {
        return source.getServer();
    }
}
