package com.garmelix.anticrashy.mixin;

import com.garmelix.anticrashy.Config;
import com.garmelix.anticrashy.HopperTransferTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Refuses hopper transfers past the per-tick limit.
 */
@Mixin(HopperBlockEntity.class)
public abstract class HopperBlockEntityMixin {

    /**
     * A refused transfer reports false, as a hopper with nothing to move does.
     */
    @Inject(
        method = "ejectItems",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void anticrashy$throttleTransfer(Level level, BlockPos pos, HopperBlockEntity blockEntity, CallbackInfoReturnable<Boolean> cir) {
        // The && order means that with the optimization off the tracker is never asked.
        if (Config.enableHopperOptimization && HopperTransferTracker.shouldThrottle()) {
            // Setting a return value on this cancellable callback ends ejectItems here, so nothing
            // moves in this call.
            cir.setReturnValue(false);
        }
    }
}
