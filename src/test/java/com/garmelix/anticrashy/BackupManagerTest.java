/*
 * Checks that one backup copies the world folder and server.properties into a folder named by its
 * prefix and the time. With maxBackups at 1, the older backup must be deleted. The test writes its
 * own world and properties files, plants a back-dated old backup and reloads the configuration
 * afterwards.
 */
package com.garmelix.anticrashy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The copy behind /anticrashy backup create, in the test working folder (target/run). */
class BackupManagerTest {

    @Test
    void backupCopiesWorldAndPropertiesAndPrunesOldOnes() throws Exception {
        Config.reload();
        // A nanoTime suffix gives each run an empty directory, so the listing below holds only
        // this run's folders.
        Config.backupDirectory = "backups/manager-test-" + System.nanoTime();
        Config.maxBackups = 1;
        Files.createDirectories(Path.of("world", "region"));
        Files.writeString(Path.of("world", "region", "r.0.0.mca"), "chunk data");
        Files.writeString(Path.of("server.properties"), "max-tick-time=60000\n");
        Path old = Files.createDirectories(Path.of(Config.backupDirectory, "manual_old"));
        // Dating manual_old a minute back makes it the oldest folder, the one pruning must remove.
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 60_000));
        try {
            BackupManager.createBackup("manual");

            List<Path> backups;
            try (Stream<Path> list = Files.list(Path.of(Config.backupDirectory))) {
                backups = list.toList();
            }
            assertEquals(1, backups.size(), "the older backup is pruned");
            Path backup = backups.get(0);
            assertTrue(backup.getFileName().toString().matches("manual_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
            assertEquals("chunk data", Files.readString(backup.resolve("world/region/r.0.0.mca")));
            assertTrue(Files.exists(backup.resolve("server.properties")));
            assertFalse(Files.exists(old));
        } finally {
            Config.reload();
            Files.delete(Path.of("server.properties"));
        }
    }
}
