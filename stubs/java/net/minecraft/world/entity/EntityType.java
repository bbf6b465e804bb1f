// Stand-in for Minecraft's entity type (host): only its id.
package net.minecraft.world.entity;

public class EntityType {
    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    public String toShortString() {
        return this.id;
    }
}
