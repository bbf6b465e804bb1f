package com.garmelix.anticrashy.mixin;

import com.mojang.logging.LogUtils;
import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.Countermeasures;
import com.garmelix.anticrashy.TickMonitor;

import java.lang.reflect.Method;

import net.minecraft.server.dedicated.ServerWatchdog;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Modifies ServerWatchdog to hook into its countdown:
 * - Captures thread dump when watchdog starts
 * - Scales down the elapsed time while the watchdog extension is active
 * - Skips exit() only when the extension is actually in use
 * - Otherwise calls exit() through reflection
 */
@Mixin(ServerWatchdog.class)
public abstract class WatchdogMixin {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    @Inject(
        method = "run",
        at = @At("HEAD")
    )
    private void anticrashy$onWatchdogStart(CallbackInfo ci) {
        TickMonitor.captureThreadDump("watchdog-start");
    }
    
    /**
     * Changes the third long local, named k, at each store, which is the elapsed time the watchdog
     * compares against its limit.
     */
    @ModifyVariable(
        method = "run",
        at = @At("STORE"),
        ordinal = 2,
        name = "k"
    )
    private long anticrashy$extendWatchdogTimer(long elapsedNanos) {
        if (Config.enableWatchdogExtension && Countermeasures.isWatchdogExtended()) {
            // Runs on every store while extended, so each watchdog check writes another thread
            // dump.
            TickMonitor.captureThreadDump("watchdog-extended");
            // Dividing by 10 lets a stall run about ten times longer; for example, 60 s of elapsed
            // time reads as 6 s.
            return elapsedNanos / 10;
        }
        return elapsedNanos;
    }
    
    // Redirect the watchdog's exit() call to skip it while the extension is active
    @Redirect(
        method = "run",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/dedicated/ServerWatchdog;exit()V"
        )
    )
    private void anticrashy$preventExit(ServerWatchdog watchdog) {
        // Uses the same condition as the timer scaling, so exit is skipped only while the
        // extension is actually active.
        if (Config.enableWatchdogExtension && Countermeasures.isWatchdogExtended()) {
            TickMonitor.captureThreadDump("watchdog-exit-prevented");
            LOGGER.warn("[AntiCrashy] Watchdog exit prevented - extension active");
            return;
        }
        try {
            // Reflection is used because the redirect replaces the original call site, so the
            // private exit has to be invoked directly.
            Method exitMethod = ServerWatchdog.class.getDeclaredMethod("exit");
            exitMethod.setAccessible(true);
            exitMethod.invoke(watchdog);
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to invoke exit(), falling back to System.exit", e);
            // If reflection fails, the process still ends, with status 1.
            System.exit(1);
        }
    }
}
