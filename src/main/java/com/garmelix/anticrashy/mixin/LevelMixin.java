/*
 * Takes over Level.guardEntityTick. It runs the entity's ticker itself inside a catch-all, and on
 * failure logs the entity's name, type and truncated position and requests a TickMonitor thread
 * dump. It then cancels, so the method's own body never runs.
 */
package com.garmelix.anticrashy.mixin;

import com.mojang.logging.LogUtils;
import com.garmelix.anticrashy.TickMonitor;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * INTERVENTION: Wraps entity tick with exception handling.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    @Inject(
        method = "guardEntityTick",
        at = @At("HEAD"),
        cancellable = true
    )
    private void anticrashy$guardEntityTick(Consumer<Entity> ticker, Entity entity, CallbackInfo ci) {
        try {
            // The tick runs here rather than in the original method; because of the cancellation
            // below, this is the only place it runs.
            ticker.accept(entity);
        } catch (Throwable t) {
            LOGGER.error("[AntiCrashy] ============================================");
            LOGGER.error("[AntiCrashy]  EXCEPTION IN ENTITY TICK - SUPPRESSED");
            LOGGER.error("[AntiCrashy]  Entity: {} ({})", entity.getName().getString(), entity.getType().toShortString());
            // The int casts truncate toward zero, so an x of -3.7 is logged as -3.
            LOGGER.error("[AntiCrashy]  Location: [{}, {}, {}]", (int)entity.getX(), (int)entity.getY(), (int)entity.getZ());
            LOGGER.error("[AntiCrashy]  Exception: {}", t.getMessage());
            LOGGER.error("[AntiCrashy]  This crash has been prevented from killing the server");
            LOGGER.error("[AntiCrashy] ============================================", t);
            TickMonitor.captureThreadDump("entity-tick-exception");
        }
        
        // Cancels on both the success and the failure path, so the entity is never ticked a second
        // time by the original body.
        ci.cancel();
    }
}
