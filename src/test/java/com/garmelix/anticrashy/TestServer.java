package com.garmelix.anticrashy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModLoader;

/**
 * The stand-in server in this JVM, loaded as the start command loads it, with a config that turns
 * the relaunching shutdown hook off; its log is kept for the tests to read.
 */
final class TestServer {
    /**
     * Safe restart is off, so stopping a test server never relaunches it.
     */
    static final String CONFIG = "[countermeasures]\nenableSafeRestart = false\n"
        + "[detection]\nmaxThreadDumps = 50\n"
        + "[advanced]\nmemoryPressureCheckIntervalMs = 5000\ndeadlockCheckIntervalMs = 10000\n";
    /**
     * A StringBuffer, as any thread printing to System.out appends while the test thread reads.
     */
    private static final StringBuffer LOG = new StringBuffer();
    private static MinecraftServer server;

    static {
        // The real console still gets all output; LOG gets a copy of what is printed after this
        // class is first used.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                LOG.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                LOG.append(new String(b, off, len, UTF_8));
            }
        }, true, UTF_8));
    }

    static synchronized MinecraftServer get() throws Exception {
        // A stopped server is replaced; a running one is reused across tests.
        if (server == null || !server.isRunning()) {
            Files.createDirectories(Path.of("config"));
            // Written before loadMods so the mod reads this config.
            Files.writeString(Path.of("config", "anticrashy-common.toml"), CONFIG);
            // The mark keeps a "Done!" from an earlier start from counting.
            int from = mark();
            ModLoader.loadMods();
            server = new MinecraftServer();
            server.start();
            awaitLog(from, "Done!", 10_000);
        }
        return server;
    }

    static int mark() {
        return LOG.length();
    }

    static String log() {
        return LOG.toString();
    }

    /** Waits for the text in the log written since the mark, and returns that log. */
    static String awaitLog(int from, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Only the log from the mark on is searched; time is checked between 50 ms sleeps, so the
        // wait can run up to 50 ms past the timeout.
        while (LOG.indexOf(text, from) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("No '" + text + "' in the log:\n" + LOG.substring(from));
            }
            Thread.sleep(50);
        }
        return LOG.substring(from);
    }

    /** Runs a console line on the server thread, as the console does, and returns its log. */
    static String command(String line) throws Exception {
        int from = mark();
        // Blocks until the command has run, so its output is already in the log read below.
        onServerThread(() -> {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return null;
        });
        return LOG.substring(from);
    }

    static <T> T onServerThread(Supplier<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        get().execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // A server thread busy for 30 s gives a TimeoutException; a failure of the task comes back
        // wrapped in an ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** An entity whose first tick sleeps, or throws when sleepMs is negative. */
    static Entity slowEntity(String id, long sleepMs) {
        return new Entity(new EntityType(id), 1.5, 64, -3.7) {
            @Override
            public void tick() {
                super.tick();
                // Only the first tick is slow or fails; later ticks run as usual.
                if (this.tickCount == 1) {
                    if (sleepMs < 0) {
                        throw new IllegalStateException("entity failure");
                    }
                    sleep(sleepMs);
                }
            }
        };
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The flag is set again so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** The newest file in the folder whose name starts with prefix, made since the given time. */
    static Path newestFile(Path dir, String prefix, long since) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix))
                .filter(f -> f.toFile().lastModified() >= since - 1000)
                .max(Comparator.comparingLong(f -> f.toFile().lastModified()))
                .orElseThrow(() -> new AssertionError("No " + prefix + "* in " + dir));
        }
    }

    /**
     * Starts a server JVM as the README's start command does, in dir, with the given config; its
     * command line names dir, so that a relaunch of it can be found.
     */
    static Process startChild(Path dir, String config, String mainClass, String... args) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/anticrashy-common.toml"), config);
        // The same java as this JVM; -Dtest.dir marks the child for relaunched().
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-Dtest.dir=" + dir));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .filter(arg -> arg.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", Path.of(System.getProperty("java.class.path")).toAbsolutePath().toString(), mainClass));
        command.addAll(List.of(args));
        // Errors go into console.log too; stdin stays a pipe for the lines the tests type.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("console.log").toFile()).start();
    }

    /** Waits for the child to end, ending it if it does not, and returns its exit code. */
    static int awaitExit(Process process, long timeoutSeconds) throws InterruptedException {
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            // The child is killed and awaited before the failure, so none is left running.
            process.destroyForcibly().waitFor();
            fail("The server process did not end in " + timeoutSeconds + " s");
        }
        return process.exitValue();
    }
}
