// Stand-in for FML's mod container (host): a mod's id, its mod bus and its config.
package net.neoforged.fml;

import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().build();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    public IEventBus getEventBus() {
        return this.eventBus;
    }

    /** Reads config/<modid>-<type>.toml into the spec when the file exists. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = Path.of("config", this.modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Loads at once here; FML loads a registered config later in mod loading and
                // writes a missing file with defaults.
                spec.load(new TomlParser().parse(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
