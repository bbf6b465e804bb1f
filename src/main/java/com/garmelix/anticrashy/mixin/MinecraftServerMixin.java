/*
 * Reports the start and end of each server tick to TickMonitor, passing the current tick count at
 * the start.
 */
package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.TickMonitor;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * INTERVENTION: Monitors server tick timing to detect stuck ticks.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    
    @Inject(
        method = "tickServer",
        at = @At("HEAD")
    )
    private void anticrashy$onTickStart(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class is not a
        // MinecraftServer type at compile time.
        MinecraftServer self = (MinecraftServer)(Object)this;
        TickMonitor.onTickStart(self.getTickCount());
    }
    
    @Inject(
        method = "tickServer",
        at = @At("RETURN")
    )
    private void anticrashy$onTickEnd(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // Runs only when tickServer returns normally, so a tick that throws leaves its start
        // unmatched.
        TickMonitor.onTickEnd();
    }
}
