/*
 * Copies the server's world folders and server.properties into a new timestamped folder under the
 * configured backup directory, then deletes the oldest backup folders beyond the configured limit.
 * createBackup drives each run: it calls copyDirectory for each matching folder, copyIfExists for
 * the properties file, and then cleanOldBackups, which uses deleteDirectory. The two trigger
 * methods only add their own config flag and a fixed label. Failures are logged instead of thrown,
 * so a failed backup shows up only in the log.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class BackupManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Paths resolve against the process working directory, which is taken as the server root. An
     * exception before or while listing the root, such as failing to create a directory, ends the
     * run with an error log and skips pruning.
     */
    public static void createBackup(String label) {
        if (!Config.enableAutoBackup) return;

        try {
            Path serverRoot = Path.of("").toAbsolutePath();
            Path backupRoot = serverRoot.resolve(Config.backupDirectory);
            Files.createDirectories(backupRoot);

            String timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            // Timestamps go down to the second. Two calls with the same label in the same second
            // share this folder, and the later copies overwrite the earlier files because both
            // copy helpers replace existing ones.
            Path backupDir = backupRoot.resolve(label + "_" + timestamp);
            Files.createDirectories(backupDir);

            try (Stream<Path> stream = Files.list(serverRoot)) {
                // Matching is by folder name only. forEach cannot throw a checked IOException, so
                // each world copy catches its own, and one failed world does not stop the others.
                stream.filter(p -> Files.isDirectory(p) && isWorldDirectory(p.getFileName().toString()))
                        .forEach(worldDir -> {
                            try {
                                copyDirectory(worldDir, backupDir.resolve(worldDir.getFileName()));
                            } catch (IOException e) {
                                LOGGER.error("[AntiCrashy] Failed to copy world {}", worldDir.getFileName(), e);
                            }
                        });
            }

            // backupDir exists before any copy, so server.properties is kept even when no world
            // directory was copied.
            copyIfExists(serverRoot.resolve("server.properties"), backupDir.resolve("server.properties"));

            // Pruning runs after the new folder exists, so that folder counts toward maxBackups.
            cleanOldBackups(backupRoot);

            LOGGER.info("[AntiCrashy] Backup completed: {}", backupDir);

        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Backup failed", e);
        }
    }

    public static void createBackupBeforeRestart() {
        if (!Config.enableAutoBackup || !Config.backupBeforeRestart) return;
        createBackup("pre-restart");
    }

    public static void createBackupOnCrash() {
        if (!Config.enableAutoBackup || !Config.backupOnCrash) return;
        createBackup("crash");
    }

    /**
     * Accepts exactly "world" or "dimensions", or any name that begins with "world_"; the prefix
     * test already covers the nether and end names.
     */
    private static boolean isWorldDirectory(String name) {
        return name.equals("world")
                || name.equals("world_nether")
                || name.equals("world_the_end")
                || name.startsWith("world_")
                || name.equals("dimensions");
    }

    /**
     * A missing source is skipped without a log. A copy error is logged and not rethrown, so
     * createBackup carries on to pruning.
     */
    private static void copyIfExists(Path source, Path target) {
        try {
            if (Files.exists(source)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[AntiCrashy] Failed to copy {}", source, e);
        }
    }

    /**
     * The walk visits each directory before its contents, so preVisitDirectory creates the
     * matching target folder before any file is copied into it. Relativizing the root against
     * itself gives an empty path, which maps the root onto target. Existing folders are reused and
     * existing files are replaced. The first IOException ends the walk and reaches the caller.
     */
    private static void copyDirectory(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = target.resolve(source.relativize(dir));
                if (!Files.exists(targetDir)) {
                    Files.createDirectory(targetDir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path targetFile = target.resolve(source.relativize(file));
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Every directory in the backup root counts, whatever created it. Directories are sorted
     * oldest first by last-modified time and removed from the front: with maxBackups 5 and 7
     * folders, the 2 oldest go. A maxBackups of zero or less removes every folder, including the
     * one just written. A deletion error stops pruning and is logged.
     */
    private static void cleanOldBackups(Path backupRoot) {
        try (Stream<Path> stream = Files.list(backupRoot)) {
            List<Path> backups = stream
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .collect(Collectors.toList());

            while (backups.size() > Config.maxBackups) {
                Path oldest = backups.remove(0);
                LOGGER.info("[AntiCrashy] Removing old backup: {}", oldest.getFileName());
                deleteDirectory(oldest);
            }
        } catch (Exception e) {
            LOGGER.error("[AntiCrashy] Failed to clean old backups", e);
        }
    }

    /**
     * Files are deleted as they are visited, and each directory is deleted in postVisitDirectory
     * after its contents, so it is already empty. The root is deleted last.
     */
    private static void deleteDirectory(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Auto Backup ===\n");
        sb.append("Enabled: ").append(Config.enableAutoBackup).append("\n");
        sb.append("Directory: ").append(Config.backupDirectory).append("\n");
        sb.append("Max Backups: ").append(Config.maxBackups).append("\n");
        sb.append("Backup Before Restart: ").append(Config.backupBeforeRestart).append("\n");
        sb.append("Backup On Crash: ").append(Config.backupOnCrash).append("\n");

        try {
            Path backupRoot = Path.of("").toAbsolutePath().resolve(Config.backupDirectory);
            if (Files.exists(backupRoot)) {
                // Any error just omits the count line.
                try (Stream<Path> stream = Files.list(backupRoot)) {
                    long count = stream.filter(Files::isDirectory).count();
                    sb.append("Current Backups: ").append(count).append("\n");
                }
            }
        } catch (Exception e) {}

        return sb.toString();
    }
}
