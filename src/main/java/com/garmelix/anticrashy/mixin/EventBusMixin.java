/*
 * Replaces each EventListener.invoke call inside EventBus.post. Any Throwable a listener throws is
 * logged, triggers a TickMonitor thread dump, and is swallowed instead of propagating out of post.
 * Every invocation, failed or not, also reports its wall-clock duration to TickMonitor, keyed by
 * the listener's string form.
 */
package com.garmelix.anticrashy.mixin;

import com.mojang.logging.LogUtils;
import com.garmelix.anticrashy.TickMonitor;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventListener;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps event listener invocation to prevent event handler crashes from
 * propagating up the call stack. This prevents a single faulty event
 * handler from killing the entire server.
 */
@Mixin(value = EventBus.class, remap = false)
public abstract class EventBusMixin {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    @Redirect(
        method = "post(Lnet/neoforged/bus/api/Event;[Lnet/neoforged/bus/api/EventListener;)Lnet/neoforged/bus/api/Event;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/neoforged/bus/api/EventListener;invoke(Lnet/neoforged/bus/api/Event;)V"
        )
    )
    private void anticrashy$wrapListenerInvoke(EventListener listener, Event event) {
        // Uses millisecond wall-clock time, so a handler that finishes in under a millisecond
        // records 0.
        long start = System.currentTimeMillis();
        try {
            listener.invoke(event);
        } catch (Throwable t) {
            LOGGER.error("[AntiCrashy] ============================================");
            LOGGER.error("[AntiCrashy]  EXCEPTION IN EVENT DISPATCH - SUPPRESSED");
            LOGGER.error("[AntiCrashy]  Event: {}", event.getClass().getSimpleName());
            LOGGER.error("[AntiCrashy]  Handler: {}", listener.getClass().getName());
            LOGGER.error("[AntiCrashy]  Exception: {}", t.getMessage());
            LOGGER.error("[AntiCrashy]  This crash has been prevented from killing the server");
            LOGGER.error("[AntiCrashy] ============================================", t);
            TickMonitor.captureThreadDump("event-dispatch-exception");
        } finally {
            // Placed in finally so a listener that throws still has its time recorded; for
            // example, a handler that fails after 40 ms records 40.
            TickMonitor.recordEventHandler(listener.toString(), System.currentTimeMillis() - start);
        }
    }
}
