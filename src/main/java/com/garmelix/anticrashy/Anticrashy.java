package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * AntiCrashy - server crash quarantine.
 *
 * Monitors server ticks, installs a shutdown hook, detects mod conflicts
 * and manages scheduled restarts.
 */
@Mod(Anticrashy.MODID)
public class Anticrashy {

    /** The mod ID used for registration and config lookups. */
    public static final String MODID = "anticrashy";

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Reference to the Minecraft server instance, set during server start. */
    public static MinecraftServer server;

    /**
     * Mod constructor - called by NeoForge during mod loading.
     * Registers the config and subscribes to lifecycle events.
     */
    public Anticrashy(IEventBus modEventBus, ModContainer modContainer) {
        // Config must be registered in the constructor, before commonSetup calls Config.reload().
        Config.register(modContainer);

        modEventBus.addListener(this::commonSetup);
        // Registering the instance lets the @SubscribeEvent methods below receive game-bus events;
        // the mod bus only carries commonSetup.
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Common setup phase - reloads the config options.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // Config is reloaded here and again on server start, so values edited between launch and
        // world load take effect before the tick monitor reads its thresholds.
        Config.reload();
        LOGGER.info("[AntiCrashy] Loaded - server crash quarantine active");
        LOGGER.info("[AntiCrashy] Countermeasures: {}, Thread Interrupt: {}, Safe Restart: {}",
            Config.enableCountermeasures, Config.enableThreadInterrupt, Config.enableSafeRestart);
    }

    /**
     * Server starting event - initialises all subsystems.
     * Starts the tick monitor, installs the shutdown hook and detects mod conflicts.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Stored before any subsystem starts, so getServer() returns non-null from this point; it
        // is never cleared on stop, so after shutdown it still holds the old server.
        server = event.getServer();

        // Reload config values
        Config.reload();

        // Start the tick monitoring watchdog
        TickMonitor.start(server);

        // Install the shutdown hook
        SafeRestartHandler.installShutdownHook();

        // Detect mod conflicts
        ModConflictDetector.detectConflicts();

        // Initialise scheduled restarts
        ScheduledRestart.init();

        LOGGER.info("[AntiCrashy] Tick monitor started, shutdown hook installed");
        LOGGER.info("[AntiCrashy] Thresholds: warn={}ms, critical={}ms, intervention={}ms, emergency={}ms",
            Config.warningThresholdMs, Config.criticalThresholdMs,
            Config.interventionThresholdMs, Config.emergencyRestartDelayMs);
    }

    /**
     * Server stopping event - shuts down the tick monitor and scheduled restart.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The tick monitor is stopped before the scheduled restart is cancelled; neither step is
        // guarded, so both must tolerate being called when start or init never ran.
        TickMonitor.stop();
        ScheduledRestart.cancel();
        LOGGER.info("[AntiCrashy] Tick monitor stopped");
    }

    /**
     * Registers the /anticrashy command.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Runs on every command registration, including reloads, so the command is re-added to
        // each new dispatcher.
        AnticrashyCommand.register(event.getDispatcher());
        LOGGER.info("[AntiCrashy] /anticrashy command registered");
    }

    /**
     * Returns the running MinecraftServer instance.
     *
     * @return the server, or null if not yet started
     */
    public static MinecraftServer getServer() {
        return server;
    }
}
