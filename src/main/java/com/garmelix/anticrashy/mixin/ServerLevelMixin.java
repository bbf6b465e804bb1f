/*
 * Brackets each ServerLevel.tickNonPassenger call with TickMonitor entity-tick start and end
 * notifications, gated on Config.enableEntityTickTimeout; these are the same calls used around
 * Entity.tick.
 */
package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.TickMonitor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * INTERVENTION: Monitors entity tick timing to detect slow/stuck entities.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    
    @Inject(
        method = "tickNonPassenger",
        at = @At("HEAD")
    )
    private void anticrashy$onEntityTickStart(Entity entity, CallbackInfo ci) {
        if (Config.enableEntityTickTimeout) {
            // The entity argument is not passed on; TickMonitor receives only the timing boundary.
            TickMonitor.onEntityTickStart();
        }
    }
    
    @Inject(
        method = "tickNonPassenger",
        at = @At("RETURN")
    )
    private void anticrashy$onEntityTickEnd(Entity entity, CallbackInfo ci) {
        if (Config.enableEntityTickTimeout) {
            // Skipped when tickNonPassenger throws, since RETURN injections fire only on a normal
            // exit.
            TickMonitor.onEntityTickEnd();
        }
    }
}
