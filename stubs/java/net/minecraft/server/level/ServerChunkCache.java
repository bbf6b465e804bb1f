// Stand-in for Minecraft's chunk cache (host): chunks load on "Worker-Main-N" threads.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerChunkCache {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Worker-Main-" + WORKER_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();

    public CompletableFuture<ChunkAccess> getChunkFuture(int x, int z, boolean create) {
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        ChunkAccess chunk = this.chunks.get(key);
        // A chunk that is missing, with create false, completes with null here; the game completes
        // with a failed chunk result.
        if (chunk != null || !create) {
            return CompletableFuture.completedFuture(chunk);
        }
        return CompletableFuture.supplyAsync(() -> this.chunks.computeIfAbsent(key, k -> this.loadChunk(x, z)), WORKERS);
    }

    /** Reads or generates a chunk, on a worker thread. */
    protected ChunkAccess loadChunk(int x, int z) {
        return new ChunkAccess(x, z);
    }
}
