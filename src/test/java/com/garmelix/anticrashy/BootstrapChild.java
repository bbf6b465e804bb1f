package com.garmelix.anticrashy;

import net.minecraft.server.Main;

/**
 * A server process for the relaunch test, started through a launch class of its own with program
 * arguments, as a mod loader's bootstrap starts the game; it names both in its log.
 */
public class BootstrapChild {

    public static void main(String[] args) throws Exception {
        // Printed before Main.main, so the arguments are in the log even if the server then fails
        // to start.
        System.out.println("Bootstrap started with: " + String.join(" ", args));
        Main.main(args);
    }
}
