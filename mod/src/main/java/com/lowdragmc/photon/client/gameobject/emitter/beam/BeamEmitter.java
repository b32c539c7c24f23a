/*
 * Draws a beam from the object's position to an end point supplied by a BeamParticle built on the
 * same config. Each tick, `updateTick` advances `age` by the time scale, wrapping it by the
 * duration when looping. `isPlaying` decides whether `bake` emits anything. `bake` samples width
 * and colour at the normalised age with this object's random, then writes one camera-relative
 * ribbon quad and hands it to the renderer setting. `preload` readies every material slot for
 * quads, and `reset` sets the age back to zero.
 */
package com.lowdragmc.photon.client.gameobject.emitter.beam;

import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.particle.BeamParticle;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import com.mojang.blaze3d.PrimitiveTopology;
import net.minecraft.util.RandomSource;

/**
 * A beam from the object to its config's end, drawn as one camera-facing band with each material of its renderer,
 * for its duration or, looping, until removed.
 */
public class BeamEmitter extends FXObject {
    public static final IGuiTexture ICON = Icons.icon("photon", "beam");
    @LDLRegisterClient(name = "beam", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new BeamEmitter();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }
    };

    /**
     * The config is final and is the same instance handed to the beam particle in the constructor.
     */
    @Persisted
    @Configurable(name = "BeamEmitter.config", subConfigurable = true)
    private final BeamConfig config;
    private final BeamParticle beam;
    /**
     * Width and colour functions draw from this random in `bake`, so a fixed seed from
     * `setRandomSeed` gives the same draws for the same sequence of calls.
     */
    private final RandomSource random = RandomSource.create();
    /**
     * Ticks scaled by `timeScale`. The age is not persisted, so it starts from zero on each new
     * instance and after `reset`.
     */
    private float age;

    public BeamEmitter() {
        this(new BeamConfig());
    }

    public BeamEmitter(BeamConfig config) {
        this.config = config;
        this.beam = new BeamParticle(this, config);
    }

    public BeamConfig getConfig() {
        return config;
    }

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    @Override
    public void setRandomSeed(long seed) {
        random.setSeed(seed);
    }

    @Override
    protected void updateTick() {
        age += timeScale();
        // Wrapping applies only to a positive duration; for example, duration 100 and age 99.5
        // plus 1 gives 0.5. Without the `> 0` guard, a duration of 0 would make `%=` yield NaN. A
        // looping beam with duration 0 or less just keeps growing `age`.
        if (config.isLooping() && config.getDuration() > 0) age %= config.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // A non-looping beam with duration 100 stops once `age` reaches 100. With a duration of 0
        // or less it never plays, since `age` starts at 0.
        return !removed && (config.isLooping() || age < config.getDuration());
    }

    @Override
    public void preload(PreloadContext context) {
        // QUADS matches the quad geometry that `bake` submits, so the pipelines compiled here are
        // the ones drawn with.
        for (MaterialSetting material : config.renderer.getMaterials()) material.preload(context, PrimitiveTopology.QUADS);
    }

    /** The band from the object to where the beam ends this frame. */
    @Override
    public void bake(PhotonWorldRenderState.Baking baking) {
        if (!isPlaying()) return;
        // For example, age 25 of 100 gives t 0.25. The first branch avoids dividing by a zero or
        // negative duration, and the clamp keeps t at 1 after a non-looping beam's end.
        float t = config.getDuration() <= 0 ? 0 : Math.min(1, age / config.getDuration());
        var start = transform().position();
        var end = beam.getRealEnd(transform().position());
        var camera = baking.camera.position().toVector3f();
        // The sampled width is split into a half-width on each side of the line, so 0.2 gives 0.1
        // per side at both ends.
        float half = config.getWidth().get(t, random::nextFloat).floatValue() / 2;
        // Colour comes out of the number function as an int and is used as ARGB, the same at both
        // ends.
        int color = config.getColor().get(t, random::nextFloat).intValue();
        var vertices = PhotonWorldRenderState.quadBuffer(1);
        // Both ends are made relative to the camera position before building the band.
        PhotonWorldRenderState.ribbon(vertices, start.sub(camera), end.sub(camera), half, half, 0, 1, color, color);
        baking.quads(config.renderer, getName() + " beam", vertices.flip(), 1);
    }

    @Override
    public void reset() {
        super.reset();
        // Runs after the superclass reset, so the next tick samples from t 0 again.
        age = 0;
    }
}
