/*
 * Exercises the mod's background jobs against the running TestServer: hang escalation, entity and
 * event guards, chunk load timing and intervention, memory pressure, deadlock handling, mod
 * conflict reporting, hopper throttling and connection flood protection. Each test sets the Config
 * fields it needs and provokes the condition with a slow entity, listener, chunk cache, hopper or
 * channel. It then checks the log written after a TestServer.mark() index, the dumps written, or
 * command replies. Players joined through join are kept in a list so restore can remove them and
 * reload Config after every test.
 */
package com.garmelix.anticrashy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's jobs in the running stand-in server, with its mixins applied. */
class ServerJobsTest {
    private static final Path DUMPS = Path.of("logs", "anticrashy");
    private final List<ServerPlayer> players = new ArrayList<>();

    private ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, name);
        server.getPlayerList().placeNewPlayer(player);
        players.add(player);
        return player;
    }

    @AfterEach
    void restore() throws Exception {
        MinecraftServer server = TestServer.get();
        players.forEach(player -> server.getPlayerList().remove(player));
        Config.reload();
    }

    @Test
    void hangEscalatesThroughEveryStageAndResolves() throws Exception {
        MinecraftServer server = TestServer.get();
        // Steve's messages show that players are told at each stage.
        join(server, "Steve");
        // 1.5 s apart, so the monitor's one-second poll sees each stage on its own.
        Config.warningThresholdMs = 1000;
        Config.criticalThresholdMs = 2500;
        Config.interventionThresholdMs = 4000;
        Config.criticalInterventionThresholdMs = 5500;
        Config.emergencyRestartDelayMs = 7000;
        long start = System.currentTimeMillis();
        int from = TestServer.mark();
        // The entity holds its tick for 8500 ms, past the 7000 ms last stage, then lets the tick
        // finish so that the hang resolves.
        server.overworld().addFreshEntity(TestServer.slowEntity("slow", 8500));

        String log = TestServer.awaitLog(from, "[AntiCrashy] Hang resolved after", 20_000);
        for (String stage : List.of("SLOW TICK: Tick", "LEVEL 1 WARNING", "CRITICAL HANG: Tick", "LEVEL 2 INTERVENTION",
                "INTERVENTION: Tick", "FULL INTERVENTION: Tick", "LEVEL 3 CRITICAL", "EMERGENCY: Tick", "LEVEL 4 EMERGENCY",
                "[to Steve] \u00a7e\u00a7l[AntiCrashy] \u00a7cServer tick running slow!",
                "[to Steve] AntiCrashy CRITICAL: Server hang detected!",
                "[to Steve] \u00a74\u00a7l[AntiCrashy] EMERGENCY: Server restart scheduled in")) {
            assertTrue(log.contains(stage), stage);
        }
        // The stages must appear in rising order of threshold, not merely all appear.
        assertTrue(log.indexOf("SLOW TICK") < log.indexOf("CRITICAL HANG") && log.indexOf("CRITICAL HANG") < log.indexOf("FULL INTERVENTION"));
        TestServer.newestFile(DUMPS, "thread-dump_warning-", start);
        TestServer.newestFile(DUMPS, "thread-dump_emergency-", start);
        assertTrue(Files.readString(TestServer.newestFile(DUMPS, "crash-diagnostic_", start)).contains("=== Hang Analysis ==="));
        // Once the tick ends, the mitigation and the extended watchdog are both undone.
        assertFalse(Countermeasures.isMitigating());
        assertFalse(Countermeasures.isWatchdogExtended());
    }

    @Test
    void entityTickPastItsTimeoutReachesCountermeasures() throws Exception {
        MinecraftServer server = TestServer.get();
        Config.entityTickTimeoutMs = 1000;
        int from = TestServer.mark();
        // The 2500 ms tick runs past the 1000 ms timeout that the log line must quote.
        server.overworld().addFreshEntity(TestServer.slowEntity("lagging", 2500));
        String log = TestServer.awaitLog(from, "[AntiCrashy] ENTITY TICK TIMEOUT: Entity tick took", 10_000);
        assertTrue(log.contains("(threshold: 1000ms)"), log);
    }

    @Test
    void throwingEntityIsLoggedAndTheServerGoesOn() throws Exception {
        MinecraftServer server = TestServer.get();
        int from = TestServer.mark();
        server.overworld().addFreshEntity(TestServer.slowEntity("boom", -1));
        String log = TestServer.awaitLog(from, "EXCEPTION IN ENTITY TICK - SUPPRESSED", 5_000);
        TestServer.awaitLog(from, "Location: [1, 64, -3]", 5_000);
        assertTrue(log.contains("Entity: boom (boom)"), log);
        // More than two ticks in 300 ms shows the server kept ticking after the exception.
        int tick = server.getTickCount();
        TestServer.sleep(300);
        assertTrue(server.getTickCount() > tick + 2);
        assertTrue(server.isRunning());
    }

    /**
     * An event type of its own, so posting it reaches only the two listeners added below.
     */
    public static class GuardTestEvent extends Event {
    }

    @Test
    void throwingListenerIsLoggedTheNextRunsAndSlowOnesAreReported() throws Exception {
        TestServer.get();
        List<String> ran = new CopyOnWriteArrayList<>();
        Consumer<GuardTestEvent> failing = event -> {
            throw new IllegalStateException("listener failure");
        };
        Consumer<GuardTestEvent> slow = event -> {
            TestServer.sleep(150);
            ran.add("slow");
        };
        // The failing listener is added first. The slow one still running shows that one
        // listener's exception does not stop the next.
        NeoForge.EVENT_BUS.addListener(GuardTestEvent.class, failing);
        NeoForge.EVENT_BUS.addListener(GuardTestEvent.class, slow);
        int from = TestServer.mark();
        long start = System.currentTimeMillis();

        NeoForge.EVENT_BUS.post(new GuardTestEvent());

        // post runs the listeners on this thread, so ran is complete when it returns.
        assertEquals(List.of("slow"), ran);
        String log = TestServer.awaitLog(from, "EXCEPTION IN EVENT DISPATCH - SUPPRESSED", 1_000);
        assertTrue(log.contains("Exception: listener failure"), log);
        TestServer.command("anticrashy dump");
        String diagnostic = Files.readString(TestServer.newestFile(DUMPS, "crash-diagnostic_", start));
        String handlers = diagnostic.substring(diagnostic.indexOf("Slow event handlers:"));
        // Pattern.quote is needed because a lambda's toString, which names the listener in the
        // report, can hold regex characters such as $.
        assertTrue(reported(handlers, "  " + Pattern.quote(slow.toString()) + ": max ") >= 150, handlers);
    }

    /** The milliseconds reported after the line start that the pattern gives. */
    private static long reported(String report, String lineStart) {
        // Anchoring on a newline matches lineStart only at the start of a line; a line reading
        // [2,3]: 312ms yields 312.
        Matcher matcher = Pattern.compile("\n" + lineStart + "(\\d+)ms").matcher(report);
        assertTrue(matcher.find(), report);
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void slowChunkLoadsAreSummedPerRegion() throws Exception {
        TestServer.get();
        // Each load through this cache is delayed 150 ms, enough to make it a slow load.
        ServerChunkCache cache = new ServerChunkCache() {
            @Override
            protected ChunkAccess loadChunk(int x, int z) {
                TestServer.sleep(150);
                return super.loadChunk(x, z);
            }
        };
        long start = System.currentTimeMillis();
        // Report labels are chunk coordinates divided by 16, rounded down. (40,50) and (41,51)
        // both fall in [2,3], summing two 150 ms loads to at least 300 ms, and (-1,0) falls in
        // [-1,0].
        cache.getChunkFuture(40, 50, true).join();
        cache.getChunkFuture(41, 51, true).join();
        cache.getChunkFuture(-1, 0, true).join();
        // A plain cache loads (800,800), region [50,50], with no delay, so that region must stay
        // out of the hotspots.
        new ServerChunkCache().getChunkFuture(800, 800, true).join();
        TestServer.sleep(100);
        TestServer.command("anticrashy dump");
        String diagnostic = Files.readString(TestServer.newestFile(DUMPS, "crash-diagnostic_", start));
        String hotspots = diagnostic.substring(diagnostic.indexOf("Chunk load hotspots:"));
        assertTrue(reported(hotspots, "  \\[2,3\\]: ") >= 300, hotspots);
        assertTrue(reported(hotspots, "  \\[-1,0\\]: ") >= 150, hotspots);
        assertFalse(hotspots.contains("[50,50]"), "a load of 100 ms or less is not a hotspot");
    }

    @Test
    void chunkLoadPendingPastTheThresholdInterruptsTheBusyWorker() throws Exception {
        TestServer.get();
        Config.chunkLoadInterventionThresholdMs = 2000;
        AtomicBoolean interrupted = new AtomicBoolean();
        ServerChunkCache cache = new ServerChunkCache() {
            @Override
            protected ChunkAccess loadChunk(int x, int z) {
                // Spins for up to 15 s and leaves early only if interrupted; Thread.interrupted
                // then records and clears the flag before the normal load.
                long end = System.currentTimeMillis() + 15_000;
                while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < end) {
                    Thread.onSpinWait();
                }
                interrupted.set(Thread.interrupted());
                return super.loadChunk(x, z);
            }
        };
        int from = TestServer.mark();
        long start = System.currentTimeMillis();
        // The 10 s wait is shorter than the 15 s spin, so the future completes in time only if the
        // worker was interrupted, no earlier than the 2000 ms threshold.
        cache.getChunkFuture(7, 7, true).get(10, TimeUnit.SECONDS);
        assertTrue(interrupted.get());
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The log must name the interrupted worker and report the slow main-thread load.
        String log = TestServer.awaitLog(from, "[AntiCrashy] Interrupting chunk worker: Worker-Main-", 1_000);
        assertTrue(log.contains("CHUNK LOAD INTERVENTION: Main thread chunk load took"), log);
    }

    @Test
    void memoryPressureIsLoggedToldAndDumped() throws Exception {
        MinecraftServer server = TestServer.get();
        join(server, "Alex");
        long start = System.currentTimeMillis();
        int from = TestServer.mark();
        Config.maxThreadDumps = 1000;
        // A threshold of 0 percent makes any heap use count as pressure, so the check fires on its
        // next run.
        Config.memoryPressureThresholdPercent = 0;
        String log = TestServer.awaitLog(from, "Thread dump saved: logs/anticrashy/thread-dump_memory-pressure-", 15_000);
        Config.memoryPressureThresholdPercent = 85;
        assertTrue(log.contains("[AntiCrashy] Memory pressure detected: "), log);
        assertTrue(log.contains("[to Alex] \u00a7e\u00a7l[AntiCrashy] \u00a7cMemory pressure: "), log);
        TestServer.newestFile(DUMPS, "thread-dump_memory-pressure-", start);
    }

    @Test
    void deadlockedThreadsAreReportedAndInterrupted() throws Exception {
        TestServer.get();
        ReentrantLock first = new ReentrantLock();
        ReentrantLock second = new ReentrantLock();
        // Each thread takes its first lock, then counts down and waits on the latch, so both hold
        // one lock before either asks for the other. The crossed lock order makes a sure deadlock.
        CountDownLatch bothHeld = new CountDownLatch(2);
        AtomicInteger interrupted = new AtomicInteger();
        int from = TestServer.mark();
        Thread one = deadlocking("deadlock-test-1", first, second, bothHeld, interrupted);
        Thread two = deadlocking("deadlock-test-2", second, first, bothHeld, interrupted);

        TestServer.awaitLog(from, "[AntiCrashy] DEADLOCK INTERVENTION", 25_000);
        one.join(5_000);
        two.join(5_000);
        String log = TestServer.log().substring(from);
        assertFalse(one.isAlive() || two.isAlive());
        // At least one thread left its lock wait through the interrupt.
        assertTrue(interrupted.get() >= 1);
        assertTrue(log.contains("DEADLOCK DETECTED! 2 threads deadlocked"), log);
        assertTrue(log.contains("Force interrupting deadlocked thread: deadlock-test-"), log);
    }

    private static Thread deadlocking(String name, ReentrantLock held, ReentrantLock wanted, CountDownLatch bothHeld, AtomicInteger interrupted) {
        Thread thread = new Thread(() -> {
            held.lock();
            try {
                bothHeld.countDown();
                bothHeld.await();
                // lockInterruptibly lets the forced interrupt end the wait, and the finally
                // releases the held lock so the other thread can go on.
                wanted.lockInterruptibly();
                wanted.unlock();
            } catch (InterruptedException e) {
                interrupted.incrementAndGet();
            } finally {
                held.unlock();
            }
        }, name);
        // Daemon threads cannot keep the JVM alive if the deadlock is never broken.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void conflictingModsAreReportedAtStart() throws Exception {
        TestServer.get();
        // Both lines come from server start, so the whole log is searched, not a marked part.
        assertTrue(TestServer.log().contains("[AntiCrashy] Mod conflict detected: curios + baubles"));
        assertTrue(TestServer.log().contains("[AntiCrashy] Loaded mods: 5"));
    }

    @Test
    void hopperTransfersPastTheLimitWaitForTheNextTicks() throws Exception {
        TestServer.get();
        Config.maxHopperTransferPerTick = 2;
        // With 2 transfers per tick, one tick empties 2 of the 5 hoppers. With the optimization
        // off, all 5 move. With it back on, three ticks move 2, 2 and 1.
        assertEquals(2, emptiedAfterTicks(5, 1));
        Config.enableHopperOptimization = false;
        assertEquals(5, emptiedAfterTicks(5, 1));
        Config.enableHopperOptimization = true;
        assertEquals(5, emptiedAfterTicks(5, 3));
    }

    /** Places hoppers of one item each and counts those that moved it in the given number of ticks. */
    private static long emptiedAfterTicks(int count, int ticks) throws Exception {
        MinecraftServer server = TestServer.get();
        List<HopperBlockEntity> hoppers = new ArrayList<>();
        CompletableFuture<Long> emptied = new CompletableFuture<>();
        Entity probe = new Entity(new EntityType("probe"), 0, 0, 0) {
            @Override
            public void tick() {
                // Completes the future when tickCount reaches ticks + 1, counting the hoppers left
                // empty by then.
                if (++this.tickCount == ticks + 1) {
                    emptied.complete(hoppers.stream().filter(HopperBlockEntity::isEmpty).count());
                }
            }
        };
        TestServer.onServerThread(() -> {
            for (int i = 0; i < count; i++) {
                hoppers.add(new HopperBlockEntity(new BlockPos(i, 64, 0), 1));
                server.overworld().setBlockEntity(hoppers.get(i));
            }
            return server.overworld().addFreshEntity(probe);
        });
        // Fails after 5 s if the probe never reaches its count.
        return emptied.get(5, TimeUnit.SECONDS);
    }

    @Test
    void connectionFloodsAreDisconnectedAndCounted() throws Exception {
        TestServer.get();
        Config.maxConnectionsPerIp = 3;
        Config.maxPacketsPerSecond = 50;
        List<EmbeddedChannel> channels = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) {
                // All four channels report the same address, so the fourth exceeds
                // maxConnectionsPerIp of 3 and is closed at once.
                channels.add(new EmbeddedChannel(new Connection()) {
                    @Override
                    protected SocketAddress remoteAddress0() {
                        return new InetSocketAddress("127.0.0.1", 50000);
                    }
                });
            }
            assertTrue(channels.get(2).isOpen());
            assertFalse(channels.get(3).isOpen(), "the fourth connection from one address is refused");
            String status = TestServer.command("anticrashy connections");
            assertTrue(status.contains("Tracked IPs: 1\nActive Connections: 0\nTotal Connections: 3"), status);

            EmbeddedChannel flooding = channels.get(0);
            int sent = 0;
            // With 50 packets per second allowed, the 51st closes the channel and ends the loop at
            // 51; the cap of 100 stops the loop if the channel never closes.
            while (flooding.isOpen() && sent < 100) {
                flooding.writeInbound(new Packet<Object>() { });
                sent++;
            }
            assertEquals(51, sent);
            // Only the flooding connection is closed; another from the same address stays open.
            assertTrue(channels.get(1).isOpen());

            // A connection whose remote address is no internet address is passed over, with no error.
            EmbeddedChannel local = new EmbeddedChannel(new Connection());
            local.close();
            // checkException rethrows any exception the channel's pipeline caught, so the test
            // fails if the close raised one.
            local.checkException();
        } finally {
            channels.forEach(EmbeddedChannel::close);
        }
        // Closing every channel leaves no address tracked.
        assertTrue(TestServer.command("anticrashy connections").contains("Tracked IPs: 0\n"));
    }
}
