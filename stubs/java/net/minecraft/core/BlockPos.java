// Stand-in for Minecraft's block position (host).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
