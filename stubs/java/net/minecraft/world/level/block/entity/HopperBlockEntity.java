// Stand-in for Minecraft's hopper (host): each transfer moves one item out of it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class HopperBlockEntity {
    private final BlockPos pos;
    private int items;

    public HopperBlockEntity(BlockPos pos, int items) {
        this.pos = pos;
        this.items = items;
    }

    public BlockPos getBlockPos() {
        return this.pos;
    }

    public boolean isEmpty() {
        return this.items == 0;
    }

    public static void pushItemsTick(Level level, BlockPos pos, HopperBlockEntity blockEntity) {
        if (!blockEntity.isEmpty()) {
            ejectItems(level, pos, blockEntity);
        }
    }

    private static boolean ejectItems(Level level, BlockPos pos, HopperBlockEntity blockEntity) {
        if (blockEntity.items == 0) {
            return false;
        }
        // Drops an item with no target; the game moves it into an attached container.
        blockEntity.items--;
        return true;
    }
}
