// Stand-in for Minecraft's crash report system details (host).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void setDetail(String identifier, String value) {
        this.entries.put(identifier, value);
    }

    public String toLineSeparatedString() {
        StringBuilder sb = new StringBuilder();
        this.entries.forEach((key, value) -> sb.append('\t').append(key).append(": ").append(value).append('\n'));
        return sb.toString();
    }
}
