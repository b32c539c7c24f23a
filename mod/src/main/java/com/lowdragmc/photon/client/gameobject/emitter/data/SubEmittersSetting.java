package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.collision.BlockFilter;
import com.lowdragmc.photon.client.collision.CollisionEvent;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Effects spawned where a particle is born, dies or collides.
 */
@Getter
@Setter
public class SubEmittersSetting extends ToggleGroup {
    public enum Event { Birth, Death, Collision, FirstCollision, TriggerEnter, TriggerExit }

    /** What a collision must have hit for an emitter to fire. */
    public enum Surface { Any, Blocks, Fluids, Entities, Colliders }

    @Persisted
    private final List<Emitter> emitters = new ArrayList<>();

    /** Fires every emitter of this event whose surface matches and whose probability passes. */
    public void triggerEvent(TileParticle particle, Event event, @Nullable CollisionEvent collision) {
        var level = particle.emitter.getLevel();
        if (level == null) return;
        for (Emitter emitter : emitters) {
            if (emitter.event != event || emitter.fxLocation == null || !emitter.accepts(collision)) continue;
            float chance = emitter.emitProbability.get(particle.getT(), () -> particle.randomSource.nextFloat()).floatValue();
            if (particle.randomSource.nextFloat() >= chance) continue;
            var fx = FXHelper.getFX(emitter.fxLocation);
            if (fx == null) continue;
            var at = emitter.spawnAtContact && collision != null ? collision.position() : particle.getWorldPos();
            var pos = BlockPos.containing(at.x, at.y, at.z);
            var executor = new BlockEffectExecutor(fx, level, pos);
            executor.setOffset(at.x - pos.getX() - 0.5, at.y - pos.getY() - 0.5, at.z - pos.getZ() - 0.5);
            // a sub-effect plays beside its parent and its siblings
            executor.setAllowMulti(true);
            executor.start();
        }
    }

    @Getter
    @Setter
    public static class Emitter implements IPersistedSerializable {
        @Persisted
        @Nullable
        private Identifier fxLocation;
        @Persisted
        private Event event = Event.Birth;
        @Persisted
        private NumberFunction emitProbability = NumberFunction.constant(1);
        @Persisted
        private Surface surface = Surface.Any;
        /** Block ids and #tags a block collision must hit; empty takes any block. */
        @Persisted
        private final List<String> surfaceBlocks = new ArrayList<>();
        @Persisted
        private boolean spawnAtContact = true;

        /** Whether a collision (null for birth and a death without a contact) is on this emitter's surface; a birth takes any. */
        public boolean accepts(@Nullable CollisionEvent collision) {
            // a birth has no surface; any other event without a contact (a death of old age) has none to match
            if (surface == Surface.Any || event == Event.Birth) return true;
            if (collision == null) return false;
            return switch (surface) {
                case Blocks -> collision.kind() == Contact.BLOCK && (!BlockFilter.hasEntries(surfaceBlocks)
                        || collision.target() instanceof BlockState state && BlockFilter.of(surfaceBlocks, List.of()).test(state));
                case Fluids -> collision.kind() == Contact.FLUID;
                case Entities -> collision.kind() == Contact.ENTITY;
                case Colliders -> collision.kind() == Contact.COLLIDER;
                case Any -> true;
            };
        }
    }
}
