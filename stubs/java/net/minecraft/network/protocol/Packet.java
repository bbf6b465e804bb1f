// Stand-in for Minecraft's network packet (host).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
