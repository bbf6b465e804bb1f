// Stand-in for Minecraft's crash report (host): written to crash-reports/.
package net.minecraft;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CrashReport {

    /** Writes the report and returns its file. */
    public static Path save(String title, Throwable exception, SystemReport details) throws IOException {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        Path dir = Files.createDirectories(Path.of("crash-reports"));
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path file = dir.resolve("crash-" + time + "-server.txt");
        Files.writeString(file, "---- Minecraft Crash Report ----\n\nDescription: " + title + "\n\n" + trace
            + "\n-- System Details --\nDetails:\n" + details.toLineSeparatedString());
        return file;
    }
}
