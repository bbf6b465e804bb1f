package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Scheduled server restart manager.
 * 
 * Supports:
 * - Daily at specific time (e.g. "daily 03:00")
 * - Weekly on specific day (e.g. "weekly sunday 05:00")
 *
 * Features:
 * - Warning messages before restart (configurable minutes)
 * - Pre-restart backup trigger
 * - Configurable restart command
 */
public class ScheduledRestart {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static ScheduledExecutorService scheduler;
    private static volatile long nextRestartTime = 0;
    private static volatile boolean warningSent = false;
    private static final AtomicBoolean restarting = new AtomicBoolean(false);

    /**
     * Initialize the scheduled restart system.
     */
    public static void init() {
        if (!Config.enableScheduledRestart) return;

        // The executor thread is a daemon, so a pending check never keeps the JVM alive after the
        // server stops.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AntiCrashy-ScheduledRestart");
            t.setDaemon(true);
            return t;
        });

        // The first target is computed before the periodic check is scheduled, so the first tick
        // never sees nextRestartTime at 0 and fires at once.
        parseAndSchedule();

        // Check every minute
        scheduler.scheduleAtFixedRate(() -> {
            // Once a restart has begun, further ticks do nothing until cancel(), or a restart held
            // back for players online, clears the flag.
            if (restarting.get()) return;

            long now = System.currentTimeMillis();
            long diff = nextRestartTime - now;

            // Ticks run once a minute, so the restart can fire up to about a minute after the
            // target time.
            if (diff <= 0) {
                triggerRestart();
            } else if (diff <= Config.restartWarningMinutes * 60 * 1000 && !warningSent) {
                sendWarning(diff);
                warningSent = true;
            } else if (diff > Config.restartWarningMinutes * 60 * 1000) {
                // Re-arms the warning once the target has moved back out of the window, as after a
                // reschedule.
                warningSent = false; // Reset warning for next cycle
            }
        }, 1, 1, TimeUnit.MINUTES);

        LOGGER.info("[AntiCrashy] Scheduled restart enabled: next at {}", formatTime(nextRestartTime));
    }

    /**
     * Parse restart schedule and calculate next restart time.
     */
    private static void parseAndSchedule() {
        // Matching is case-insensitive and ignores surrounding whitespace, so "Daily 03:00 " is
        // read as "daily 03:00".
        String schedule = Config.restartSchedule.toLowerCase(Locale.ROOT).trim();
        long now = System.currentTimeMillis();

        try {
            if (schedule.startsWith("daily ")) {
                String timeStr = schedule.substring(6).trim();
                LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
                nextRestartTime = calculateNextDaily(time, now);
            } else if (schedule.startsWith("weekly ")) {
                // Splits on single spaces, so two spaces between day and time leave an empty part,
                // and the time is never parsed.
                String[] parts = schedule.substring(7).trim().split(" ");
                if (parts.length >= 2) {
                    String dayStr = parts[0];
                    String timeStr = parts[1];
                    LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
                    nextRestartTime = calculateNextWeekly(dayStr, time, now);
                } else {
                    LOGGER.error("[AntiCrashy] Invalid weekly schedule format: {}", schedule);
                    // Any unreadable schedule falls back to 24 hours from now (86400000 ms) rather
                    // than disabling restarts.
                    nextRestartTime = now + 86400000; // fallback: next day
                }
            } else {
                LOGGER.error("[AntiCrashy] Unknown schedule format: {}", schedule);
                nextRestartTime = now + 86400000; // fallback: next day
            }
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to parse schedule: {}", schedule, e);
            nextRestartTime = now + 86400000; // fallback: next day
        }

        // A new target always re-arms the warning.
        warningSent = false;
    }

    private static long calculateNextDaily(LocalTime time, long now) {
        ZonedDateTime zdt = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());
        // The target is today's date at the given time, in the JVM's default zone.
        ZonedDateTime target = zdt.with(time).withSecond(0).withNano(0);
        
        // A time equal to now also counts as passed, so a restart that has just fired is never
        // scheduled again for the same instant.
        if (target.toInstant().toEpochMilli() <= now) {
            target = target.plusDays(1);
        }
        
        return target.toInstant().toEpochMilli();
    }

    private static long calculateNextWeekly(String dayStr, LocalTime time, long now) {
        DayOfWeek targetDay = parseDayOfWeek(dayStr);
        if (targetDay == null) {
            return now + 86400000; // fallback: next day
        }
        
        ZonedDateTime zdt = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());
        // with(DayOfWeek) moves to that day within the same Monday-to-Sunday week, which may be
        // earlier than today. The check below then pushes a past result one week ahead.
        ZonedDateTime target = zdt.with(targetDay).with(time).withSecond(0).withNano(0);
        
        if (target.toInstant().toEpochMilli() <= now) {
            target = target.plusWeeks(1);
        }
        
        return target.toInstant().toEpochMilli();
    }

    private static DayOfWeek parseDayOfWeek(String day) {
        try {
            // Full names such as "sunday" match exactly. Otherwise the first day whose name starts
            // with the input is used: "sun" gives SUNDAY, "t" gives TUESDAY.
            return DayOfWeek.valueOf(day.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            // Fall back to matching the day name by prefix
            for (DayOfWeek d : DayOfWeek.values()) {
                if (d.name().startsWith(day.toUpperCase(Locale.ROOT))) {
                    return d;
                }
            }
            return null;
        }
    }

    /**
     * Send warning message to all players.
     */
    private static void sendWarning(long diffMs) {
        MinecraftServer server = Anticrashy.getServer();
        if (server == null) return;

        // Integer division rounds down, so 4 minutes 59 seconds is shown as 4 minutes.
        long minutes = diffMs / 60000;
        String msg = String.format("\u00a7e[AntiCrashy] Scheduled restart in %d minute(s)!", minutes);

        // Sent on the server thread, as the restart itself is.
        server.execute(() -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(Component.literal(msg));
            }
        });

        LOGGER.info("[AntiCrashy] Restart warning sent: {} minutes", minutes);
    }

    /**
     * Trigger the actual restart.
     */
    private static void triggerRestart() {
        // getAndSet lets only the first caller go on. The others return without touching the flag.
        if (restarting.getAndSet(true)) {
            return; // Already restarting
        }

        MinecraftServer server = Anticrashy.getServer();
        if (server == null) {
            // Clears the flag when no server is available, so the next tick tries again.
            restarting.set(false);
            return;
        }

        // The rest runs on the server thread between two ticks, since the backup, the messages
        // and the restart command all touch the game's state.
        server.execute(() -> {
            // With restartOnlyIfEmpty, players online hold the restart back: the flag is cleared,
            // so each following check tries again until the server is empty.
            if (Config.restartOnlyIfEmpty && !server.getPlayerList().getPlayers().isEmpty()) {
                restarting.set(false);
                return;
            }

            LOGGER.info("[AntiCrashy] Triggering scheduled restart");

            // Create backup before restart
            BackupManager.createBackupBeforeRestart();

            // Broadcast final message
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(Component.literal("\u00a7c[AntiCrashy] Scheduled restart now!"));
            }

            // Execute restart command
            try {
                if (Config.restartCommand.equalsIgnoreCase("stop")) {
                    // A restart command of "stop", in any letter case, halts the server directly
                    // instead of going through the command dispatcher. On the server thread the
                    // halt cannot wait for that thread to end.
                    server.halt(false);
                } else {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), Config.restartCommand);
                }
            } catch (Exception e) {
                LOGGER.error("[AntiCrashy] Restart command failed", e);
                // If the configured command throws, the server is halted anyway so the restart
                // still takes place.
                server.halt(false);
            }
        });
    }

    /**
     * Cancel scheduled restart.
     */
    public static void cancel() {
        if (scheduler != null) {
            // shutdownNow interrupts a running tick. A later init() creates a new executor.
            scheduler.shutdownNow();
            scheduler = null;
        }
        nextRestartTime = 0;
        warningSent = false;
        restarting.set(false);
        LOGGER.info("[AntiCrashy] Scheduled restart cancelled");
    }

    /**
     * Get status of scheduled restart.
     */
    public static String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Scheduled Restart ===\n");
        sb.append("Enabled: ").append(Config.enableScheduledRestart).append("\n");
        
        if (Config.enableScheduledRestart) {
            sb.append("Schedule: ").append(Config.restartSchedule).append("\n");
            
            if (nextRestartTime > 0) {
                sb.append("Next Restart: ").append(formatTime(nextRestartTime));
                long diff = nextRestartTime - System.currentTimeMillis();
                if (diff > 0) {
                    sb.append(" (in ").append(formatDuration(diff)).append(")");
                }
                sb.append("\n");
            }
            
            sb.append("Warning Minutes: ").append(Config.restartWarningMinutes).append("\n");
            sb.append("Only If Empty: ").append(Config.restartOnlyIfEmpty).append("\n");
            sb.append("Restart Command: ").append(Config.restartCommand).append("\n");
        }
        
        return sb.toString();
    }

    /**
     * Reschedule after config change. A schedule enabled after server start has no periodic
     * check yet, so init starts one.
     */
    public static void reschedule() {
        if (scheduler == null) {
            init();
        } else {
            parseAndSchedule();
        }
    }

    private static String formatTime(long millis) {
        return Instant.ofEpochMilli(millis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String formatDuration(long millis) {
        long hours = millis / 3600000;
        // For example, 5400000 ms gives 1 hour and 30 minutes, shown as "1h 30m". Anything under
        // one minute is shown as "0m".
        long minutes = (millis % 3600000) / 60000;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }
}
