// Stand-in for FML's mod list (host): the mods named by each META-INF/neoforge.mods.toml on the
// class path, with minecraft and neoforge.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModList instance;
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() throws IOException {
        this.mods.add(new ModContainer("minecraft"));
        this.mods.add(new ModContainer("neoforge"));
        for (Config file : modFiles().values()) {
            for (Config mod : file.<List<Config>>getOrElse("mods", List.of())) {
                this.mods.add(new ModContainer(mod.get("modId")));
            }
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            try {
                instance = new ModList();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the mod files", e);
            }
        }
        return instance;
    }

    public List<ModContainer> getMods() {
        return Collections.unmodifiableList(this.mods);
    }

    public ModContainer getModContainerById(String modId) {
        // Throws NoSuchElementException for an unknown id; FML returns an Optional instead.
        return this.mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst().orElseThrow();
    }

    /** Each mods file on the class path, with what it says. */
    public static Map<URL, Config> modFiles() throws IOException {
        Map<URL, Config> files = new LinkedHashMap<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
            try (Reader reader = new InputStreamReader(url.openStream())) {
                files.put(url, new TomlParser().parse(reader));
            }
        }
        return files;
    }
}
