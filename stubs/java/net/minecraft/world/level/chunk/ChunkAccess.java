// Stand-in for Minecraft's chunk (host): only its position.
package net.minecraft.world.level.chunk;

public record ChunkAccess(int x, int z) {
}
