/*
 * When Config.enableChunkLoadIntervention is set, reports chunk requests made through
 * getChunkFuture to TickMonitor. The start is reported when the request is made, and the end when
 * the returned future completes.
 */
package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.TickMonitor;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * INTERVENTION: Monitors chunk loading start and completion.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    
    @Inject(
        method = "getChunkFuture",
        at = @At("HEAD")
    )
    private void anticrashy$onChunkLoadStart(int x, int z, boolean create, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (Config.enableChunkLoadIntervention) {
            TickMonitor.onChunkLoadStart(x, z);
        }
    }
    
    @Inject(
        method = "getChunkFuture",
        at = @At("RETURN")
    )
    private void anticrashy$onChunkLoadEnd(int x, int z, boolean create, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (Config.enableChunkLoadIntervention) {
            CompletableFuture<ChunkAccess> future = cir.getReturnValue();
            // A null future gets no end notification, so its start stays unmatched.
            if (future != null) {
                // The end callback runs on whichever thread completes the future, or at once if
                // the future is already complete. A future that completes exceptionally never
                // triggers it.
                future.thenAccept(chunk -> TickMonitor.onChunkLoadEnd(x, z));
            }
        }
    }
}
