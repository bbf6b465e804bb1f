// Stand-in for Minecraft's server level (host): ticks its entities and hoppers.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public class ServerLevel extends Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<HopperBlockEntity> hoppers = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    /**
     * hasTimeLeft is not used in this stub; the game passes it to the chunk source tick.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        for (Entity entity : this.entities) {
            this.guardEntityTick(this::tickNonPassenger, entity);
        }
        for (HopperBlockEntity hopper : this.hoppers) {
            HopperBlockEntity.pushItemsTick(this, hopper.getBlockPos(), hopper);
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    public boolean addFreshEntity(Entity entity) {
        return this.entities.add(entity);
    }

    public void setBlockEntity(HopperBlockEntity hopper) {
        this.hoppers.add(hopper);
    }

    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }
}
