// Stand-in for Minecraft's command source (host): the server console, whose replies go to the log.
package net.minecraft.commands;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final int permissionLevel;

    /** The console's source, which holds every permission level. */
    public CommandSourceStack(MinecraftServer server) {
        this(server, 4);
    }

    private CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(this.server, permissionLevel);
    }

    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /**
     * broadcastToAdmins is ignored in this stub, which only logs; the game also shows a success to
     * online operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        LOGGER.info(message.get().getString());
    }

    public void sendFailure(Component message) {
        LOGGER.error(message.getString());
    }
}
