package com.lowdragmc.photon.client.fx;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays an effect attached to an entity: it follows the entity and is released when the entity is
 * removed.
 */
public class EntityEffectExecutor extends FXEffectExecutor {
    /** The effects attached to each entity. */
    public static final Map<Entity, List<EntityEffectExecutor>> CACHE = new HashMap<>();

    public final Entity entity;

    /** The entity the effect is attached to. */
    @Override
    public Entity owner() {
        return entity;
    }

    public EntityEffectExecutor(FX fx, Level level, Entity entity) {
        super(fx, level);
        this.entity = entity;
    }

    @Override
    protected Vector3f position() {
        return new Vector3f((float) (entity.getX() + xOffset), (float) (entity.getY() + yOffset), (float) (entity.getZ() + zOffset));
    }

    @Override
    public void start() {
        if (!allowMulti) {
            for (EntityEffectExecutor stale : List.copyOf(CACHE.getOrDefault(entity, List.of()))) {
                if (stale.runtime != null) stale.runtime.destroy(true);
            }
        }
        startRuntime();
        CACHE.computeIfAbsent(entity, e -> new ArrayList<>()).add(this);
    }

    @Override
    protected void tick() {
        if (runtime != null && entity.isRemoved()) runtime.destroy(false);
        super.tick();
    }

    @Override
    protected void onFinished() {
        var list = CACHE.get(entity);
        if (list == null) return;
        list.remove(this);
        if (list.isEmpty()) CACHE.remove(entity);
    }
}
