// Stand-in for Minecraft's entity (host): a type, a position and a tick count.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Entity {
    private final EntityType type;
    private final double x;
    private final double y;
    private final double z;
    public int tickCount;

    public Entity(EntityType type, double x, double y, double z) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Only counts ticks here; the game's tick also moves and updates the entity.
     */
    public void tick() {
        ++this.tickCount;
    }

    public Component getName() {
        return Component.literal(this.type.toShortString());
    }

    public EntityType getType() {
        return this.type;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }
}
