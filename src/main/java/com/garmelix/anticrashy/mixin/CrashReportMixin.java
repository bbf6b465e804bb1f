/*
 * Adds diagnostic details to the server's system report whenever fillSystemReport runs, after
 * first requesting a crash backup from BackupManager. When Config.enableCrashReportEnhancement is
 * set, it takes one snapshot of all JVM threads and builds every added detail from it: the thread
 * count, a tally per thread state, and the top of the "Server thread" stack, plus three status
 * values read from Countermeasures. Any exception while gathering is logged and swallowed, so the
 * report itself still completes.
 */
package com.garmelix.anticrashy.mixin;

import com.mojang.logging.LogUtils;
import com.garmelix.anticrashy.BackupManager;
import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.Countermeasures;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SystemReport;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Enhances crash reports with AntiCrashy diagnostic information.
 */
@Mixin(MinecraftServer.class)
public abstract class CrashReportMixin {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    @Inject(
        method = "fillSystemReport",
        at = @At("HEAD")
    )
    private void anticrashy$enhanceCrashReport(SystemReport systemReport, CallbackInfoReturnable<Void> cir) {
        // Runs before the config check, so the backup request happens even when report enhancement
        // is disabled.
        BackupManager.createBackupOnCrash();
        if (!Config.enableCrashReportEnhancement) return;
        
        try {
            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            // Both flags ask for locked monitors and synchronizers. Taking a single snapshot keeps
            // the count, the tally and the stack consistent with each other.
            ThreadInfo[] threadInfos = mxBean.dumpAllThreads(true, true);
            
            systemReport.setDetail("AntiCrashy Thread Count", String.valueOf(threadInfos.length));
            systemReport.setDetail("AntiCrashy Mitigating", String.valueOf(Countermeasures.isMitigating()));
            systemReport.setDetail("AntiCrashy Watchdog Extended", String.valueOf(Countermeasures.isWatchdogExtended()));
            systemReport.setDetail("AntiCrashy Interventions", String.valueOf(Countermeasures.getInterventionCount()));
            
            Map<String, Integer> stateCounts = new ConcurrentHashMap<>();
            for (ThreadInfo info : threadInfos) {
                String state = info.getThreadState().toString();
                // Tallies threads per state. For example, 12 RUNNABLE threads and 5 WAITING
                // threads appear in the report as RUNNABLE=12 and WAITING=5.
                stateCounts.merge(state, 1, Integer::sum);
            }
            
            systemReport.setDetail("AntiCrashy Thread States", stateCounts.toString());
            
            for (ThreadInfo info : threadInfos) {
                if ("Server thread".equals(info.getThreadName())) {
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack != null && stack.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        // Caps the output at 20 frames: a 50-frame stack yields 20 lines, and an
                        // 8-frame stack yields all 8.
                        for (int i = 0; i < Math.min(20, stack.length); i++) {
                            sb.append("\n    at ").append(stack[i]);
                        }
                        systemReport.setDetail("AntiCrashy Main Thread Stack (top 20)", sb.toString());
                    }
                    // Stops at the first thread with that name; if no thread matches, no stack
                    // detail is added.
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to enhance crash report", e);
        }
    }
}
