package com.lowdragmc.photon.client.gameobject.emitter.beam;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.world.level.ClipContext;
import org.joml.Vector3f;

/**
 * A beam: a band from its object to an end point in the object's frame, which a raycast may cut short at the first
 * block or entity in its way. Times are in ticks; width and colour (ARGB) run over the beam's normalised age.
 */
@Getter
@Setter
public class BeamConfig implements IPersistedSerializable, IConfigurable {
    /** What stops a beam. */
    public enum RaycastMode { NONE, BLOCKS, ENTITIES, BLOCKS_AND_ENTITIES }

    @Persisted
    @Configurable(name = "BeamConfig.duration")
    private int duration = 100;
    @Persisted
    @Configurable(name = "BeamConfig.looping")
    private boolean looping = true;
    /** The end, relative to the object. */
    @Persisted
    private final Vector3f end = new Vector3f(0, 0, 4);
    @Persisted
    private NumberFunction width = NumberFunction.constant(0.2f);
    @Persisted
    private NumberFunction color = NumberFunction.constant(-1);
    @Persisted
    @Configurable(name = "BeamConfig.raycast")
    private RaycastMode raycast = RaycastMode.NONE;
    @Persisted
    @Configurable(name = "BeamConfig.raycastBlockMode")
    private ClipContext.Block raycastBlockMode = ClipContext.Block.COLLIDER;
    @Persisted
    @Configurable(name = "BeamConfig.raycastFluidMode")
    private ClipContext.Fluid raycastFluidMode = ClipContext.Fluid.NONE;
    @Persisted
    public final RendererSetting renderer = new RendererSetting();
}
