// Stand-in for FML's mod config (host): only its types.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        /**
         * The real enum also has CLIENT and SERVER.
         */
        COMMON
    }
}
