/*
 * Brackets every Entity.tick call with TickMonitor start and end notifications, each gated on
 * Config.enableEntityTickTimeout.
 */
package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.TickMonitor;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * INTERVENTION: Monitors entity tick timing to detect slow/stuck entities.
 */
@Mixin(Entity.class)
public abstract class EntityTickMixin {
    
    @Inject(
        method = "tick",
        at = @At("HEAD")
    )
    private void anticrashy$onEntityTickStart(CallbackInfo ci) {
        // The flag is read separately at head and at return, so toggling it mid-tick can leave a
        // start without an end, or the reverse.
        if (Config.enableEntityTickTimeout) {
            TickMonitor.onEntityTickStart();
        }
    }
    
    @Inject(
        method = "tick",
        at = @At("RETURN")
    )
    private void anticrashy$onEntityTickEnd(CallbackInfo ci) {
        if (Config.enableEntityTickTimeout) {
            // RETURN injections fire only on a normal return, so a tick that throws never sends
            // this end notification.
            TickMonitor.onEntityTickEnd();
        }
    }
}
