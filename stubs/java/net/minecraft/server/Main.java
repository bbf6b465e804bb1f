// Stand-in for Minecraft's dedicated server start (host): loads the mods as NeoForge does, starts
// the server and runs each console line as a command.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import net.neoforged.fml.ModLoader;

public class Main {

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.start();
        Thread console = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
    }
}
