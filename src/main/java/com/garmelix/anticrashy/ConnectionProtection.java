/*
 * Limits how many connections one IP address may hold open and how many packets one connection may
 * send in a burst, and disconnects when either limit is exceeded. The open and close hooks keep a
 * per-IP counter in ipTrackers. The packet hook keeps a per-connection window in
 * connectionTrackers, which is dropped on close or by cleanup. The maps are concurrent and the
 * counters atomic, so increments from different threads are not lost.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class ConnectionProtection {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<String, IpTracker> ipTrackers = new ConcurrentHashMap<>();
    private static final Map<Connection, PlayerTracker> connectionTrackers = new ConcurrentHashMap<>();

    public static void onConnectionOpen(Connection connection) {
        if (!Config.enableConnectionFloodProtection) return;

        // Only an internet socket address has an IP to count; a connection with none, or with
        // another kind such as an in-process local address, is left alone.
        if (!(connection.getRemoteAddress() instanceof InetSocketAddress addr)) return;

        String ip = addr.getAddress().getHostAddress();
        IpTracker tracker = ipTrackers.computeIfAbsent(ip, k -> new IpTracker());
        tracker.connections.incrementAndGet();
        long now = System.currentTimeMillis();
        // This is set before the sweep below, so this IP's own entry can never qualify for removal
        // during this call.
        tracker.lastSeen = now;

        // Entries idle over 300000 ms, five minutes, are swept on each open, unless the IP still
        // has open connections.
        ipTrackers.entrySet().removeIf(e -> now - e.getValue().lastSeen > 300000 && e.getValue().connections.get() <= 0);

        // The count includes this connection, so with maxConnectionsPerIp 3 the fourth open from
        // one IP is disconnected. The counter is not lowered here; only onConnectionClose lowers
        // it.
        if (tracker.connections.get() > Config.maxConnectionsPerIp) {
            LOGGER.warn("[AntiCrashy] Connection flood detected from {}: {} connections", ip, tracker.connections.get());
                connection.disconnect(Component.literal("§cConnection limit exceeded"));
        }
    }

    public static void onConnectionClose(Connection connection) {
        if (!Config.enableConnectionFloodProtection) return;

        if (!(connection.getRemoteAddress() instanceof InetSocketAddress addr)) return;

        String ip = addr.getAddress().getHostAddress();
        // An IP that was swept or never counted is ignored. The entry is removed once its count
        // reaches zero or below.
        IpTracker tracker = ipTrackers.get(ip);
        if (tracker != null) {
            tracker.connections.decrementAndGet();
            if (tracker.connections.get() <= 0) {
                ipTrackers.remove(ip);
            }
        }

        connectionTrackers.remove(connection);
    }

    /**
     * A window opens at the first packet after the previous window has expired, and it does not
     * slide. With connectionRateLimitMs 1000 and maxPacketsPerSecond 3, packets at 0, 100, 200 and
     * 300 ms count 1 to 4, and the fourth one disconnects; a packet at 1000 ms starts a new window
     * at 1. A new tracker's lastPacketTime of 0 makes its first packet open a window.
     */
    public static void onPacketReceived(Connection connection, Packet<?> packet) {
        if (!Config.enableConnectionFloodProtection) return;

        PlayerTracker tracker = connectionTrackers.computeIfAbsent(connection, k -> new PlayerTracker());
        long now = System.currentTimeMillis();

        if (now - tracker.lastPacketTime < Config.connectionRateLimitMs) {
            tracker.packetsInWindow.incrementAndGet();
            if (tracker.packetsInWindow.get() > Config.maxPacketsPerSecond) {
                LOGGER.warn("[AntiCrashy] Packet flood from {}: {} packets", connection.getRemoteAddress(), tracker.packetsInWindow.get());
                connection.disconnect(Component.literal("§cPacket rate limit exceeded"));
                return;
            }
        } else {
            tracker.packetsInWindow.set(1);
            tracker.lastPacketTime = now;
        }
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (!Config.enableConnectionFloodProtection) return;
    }

    /**
     * Runs the same idle sweep as onConnectionOpen and also drops packet trackers whose connection
     * reports it is no longer connected. It runs whether or not protection is enabled.
     */
    public static void cleanup() {
        long now = System.currentTimeMillis();
        ipTrackers.entrySet().removeIf(e -> now - e.getValue().lastSeen > 300000 && e.getValue().connections.get() <= 0);
        connectionTrackers.entrySet().removeIf(e -> !e.getKey().isConnected());
    }

    public static String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Connection Protection ===\n");
        sb.append("Enabled: ").append(Config.enableConnectionFloodProtection).append("\n");
        sb.append("Tracked IPs: ").append(ipTrackers.size()).append("\n");
        // Counts connections that sent a packet while protection was on and have not yet been
        // closed or cleaned up.
        sb.append("Active Connections: ").append(connectionTrackers.size()).append("\n");

        long totalConns = ipTrackers.values().stream().mapToLong(t -> t.connections.get()).sum();
        sb.append("Total Connections: ").append(totalConns).append("\n");

        return sb.toString();
    }

    static class IpTracker {
        final AtomicInteger connections = new AtomicInteger(0);
        volatile long lastSeen = 0L;
    }

    static class PlayerTracker {
        final AtomicInteger packetsInWindow = new AtomicInteger(0);
        volatile long lastPacketTime = 0L;
    }
}
