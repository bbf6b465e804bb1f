/*
 * Checks the running mod list against a fixed table of mod-ID pairings and a table of mods flagged
 * as heavy, and writes what it finds to the log. detectConflicts reads the IDs once through
 * getLoadedModIds and looks each one up in both tables. It collects each matched pairing as a "mod
 * + other" string, then ends with an optional summary line and a mod count. getStatus reports only
 * the enable flag and the current number of mods.
 */
package com.garmelix.anticrashy;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public class ModConflictDetector {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Direction matters, because only the key side is looked up: with epicfight and curios both
     * loaded the pair is reported once, as "epicfight + curios". Map.ofEntries rejects a duplicate
     * key when the class loads.
     */
    private static final Map<String, List<String>> KNOWN_CONFLICTS = Map.ofEntries(
        Map.entry("curios", List.of("baubles", "trinkets")),
        Map.entry("epicfight", List.of("lazy_utilities", "curios")),
        Map.entry("create", List.of("flywheel")),
        Map.entry("modernfix", List.of("sodium", "lithium", "ferritecore")),
        Map.entry("sable", List.of("modernfix", "lithium")),
        Map.entry("geckolib", List.of("curios", "mowziesmobs")),
        Map.entry("irons_spellbooks", List.of("curios", "epicfight")),
        Map.entry("mowziesmobs", List.of("iceandfire")),
        Map.entry("alexsmobs", List.of("iceandfire", "mowziesmobs")),
        Map.entry("tinkers", List.of("tinkersconstruct", "mantle")),
        Map.entry("appliedenergistics2", List.of("refinedstorage", "mekanism")),
        Map.entry("thermal", List.of("thermalexpansion", "thermaldynamics", "thermalinnovation")),
        Map.entry("ae2", List.of("refinedstorage"))
    );
    
    private static final Map<String, String> PERFORMANCE_ISSUES = Map.of(
        "mowziesmobs", "Heavy entity rendering and AI",
        "iceandfire", "Large dragon entities cause tick lag",
        "alexsmobs", "Many custom entities with complex AI",
        "create", "Contraption rendering can be heavy",
        "twilightforest", "Dimension generation and entities",
        "dungeons_libraries", "Complex dungeon generation",
        "betterend", "End dimension generation",
        "endergetic", "Enderman farm optimization conflicts"
    );
    
    public static void detectConflicts() {
        if (!Config.enableModConflictDetection) return;
        
        List<String> loadedMods = getLoadedModIds();
        List<String> detected = new ArrayList<>();
        
        // Each lookup runs contains on a list, so the cost grows with mods times listed IDs times
        // mods. With curios, trinkets and geckolib loaded, detected ends up holding "curios +
        // trinkets" and "geckolib + curios".
        for (String mod : loadedMods) {
            List<String> conflicts = KNOWN_CONFLICTS.get(mod);
            if (conflicts != null) {
                for (String conflictingMod : conflicts) {
                    if (loadedMods.contains(conflictingMod)) {
                        String msg = mod + " + " + conflictingMod;
                        detected.add(msg);
                        if (Config.logModConflicts) {
                            LOGGER.warn("[AntiCrashy] Mod conflict detected: {}", msg);
                        }
                    }
                }
            }
            
            // Heavy mods are only logged and never added to detected, so they do not feed the
            // summary below.
            if (PERFORMANCE_ISSUES.containsKey(mod)) {
                if (Config.logModConflicts) {
                    LOGGER.info("[AntiCrashy] Performance-heavy mod loaded: {} - {}", mod, PERFORMANCE_ISSUES.get(mod));
                }
            }
        }
        
        // The summary needs both at least one pair and suggestModDisables, and it prints whatever
        // logModConflicts says.
        if (!detected.isEmpty() && Config.suggestModDisables) {
            LOGGER.warn("[AntiCrashy] Consider disabling or updating: {}", String.join(", ", detected));
        }
        
        if (Config.logModConflicts) {
            LOGGER.info("[AntiCrashy] Loaded mods: {}", loadedMods.size());
        }
    }
    
    /**
     * Yields one ID per entry of ModList.get().getMods(), in that list's order, and is built
     * afresh on each call.
     */
    private static List<String> getLoadedModIds() {
        return ModList.get().getMods().stream()
            .map(m -> m.getModId())
            .collect(Collectors.toList());
    }
    
    public static String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Mod Conflict Detection ===\n");
        sb.append("Enabled: ").append(Config.enableModConflictDetection).append("\n");
        // The count is read live, so it works even when detection is disabled.
        sb.append("Loaded Mods: ").append(getLoadedModIds().size()).append("\n");
        return sb.toString();
    }
}
