package com.garmelix.anticrashy;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * A server process for the watchdog test: started as the start command starts it, it runs one
 * tick of 3.5 s, with the watchdog extended when asked, then stops.
 */
public class WatchdogChild {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        // Waits until the mod holds the server and its tick monitor runs.
        while (Anticrashy.getServer() == null || !TickMonitor.isRunning()) {
            Thread.sleep(50);
        }
        MinecraftServer server = Anticrashy.getServer();
        if (args.length > 0 && args[0].equals("extended")) {
            Countermeasures.resetWatchdogTimer();
        }
        server.execute(() -> TestServer.sleep(3500));
        // Outlasts the 3.5 s tick, so the halt comes only after the watchdog has had its chance.
        Thread.sleep(6000);
        server.halt(false);
    }
}
