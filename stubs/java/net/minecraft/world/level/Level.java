// Stand-in for Minecraft's level (host): the guarded entity tick.
package net.minecraft.world.level;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public abstract class Level {

    /** Ticks one entity; a throwable from it becomes a crash of the tick. */
    public <T extends Entity> void guardEntityTick(Consumer<T> ticker, T entity) {
        try {
            ticker.accept(entity);
        } catch (Throwable t) {
            // Minecraft throws a ReportedException instead.
            throw new IllegalStateException("Ticking entity " + entity.getType().toShortString(), t);
        }
    }
}
