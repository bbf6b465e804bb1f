// Stand-in for Minecraft's player (host): chat it receives goes to the log.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;

public class ServerPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String name;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, String name) {
        this.name = name;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public Component getName() {
        return Component.literal(this.name);
    }

    /**
     * Only logs here; the game sends the message to the player's client.
     */
    public void sendSystemMessage(Component message) {
        LOGGER.info("[to {}] {}", this.name, message.getString());
    }
}
