package com.lowdragmc.photon.client.gameobject.emitter.aratrail;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ToggleGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;
import org.joml.Vector3f;

/**
 * A trail left behind its moving object: points laid where the object passes, each living {@link #time} seconds.
 * Width and colour (ARGB) run over the trail from its head (0) to its tail (1).
 */
@Getter
@Setter
public class AraTrailConfig implements IPersistedSerializable, IConfigurable {
    /** How the trail's points move once laid: gravity (blocks per second squared) and the blocks they rest on. */
    public static class Physics extends ToggleGroup {
        @Persisted
        public final Vector3f gravity = new Vector3f();
        @Persisted
        public boolean collideWithBlocks;
        @Persisted
        public float collisionRadius = 0.05f;
    }

    @Persisted
    @Configurable(name = "AraTrailConfig.duration")
    private int duration = 100;
    @Persisted
    @Configurable(name = "AraTrailConfig.looping")
    private boolean looping = true;
    /** Seconds a point lives. */
    @Persisted
    @Configurable(name = "AraTrailConfig.time")
    public float time = 1;
    /** How far the object moves before a new point is laid; till then the head point follows it. */
    @Persisted
    @Configurable(name = "AraTrailConfig.minVertexDistance")
    private float minVertexDistance = 0.1f;
    @Persisted
    private NumberFunction width = NumberFunction.constant(0.2f);
    @Persisted
    private NumberFunction color = NumberFunction.constant(-1);
    @Persisted
    public final Physics physicsSetting = new Physics();
    @Persisted
    public final RendererSetting renderer = new RendererSetting();
}
