/*
 * A trail effect object that feeds its world position, once each tick, to a trail particle that
 * lays and ages points. While it is active, updateTick advances an age scaled by the object's time
 * scale and tells the particle whether new points may still be laid. bake turns the surviving
 * points into camera-relative ribbon quads. Width and colour are sampled along the trail through
 * the seeded random source. A forced removal clears the points at once, while a gentle one only
 * sets the winding-down flag and lets updateTick end the object once no points are left.
 */
package com.lowdragmc.photon.client.gameobject.emitter.aratrail;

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
import com.lowdragmc.photon.client.gameobject.particle.aratrail.AraTrailParticle;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/**
 * A trail behind the moving object, drawn as a camera-facing band through its points with each material of its
 * renderer. Removed gently, it lays no more points and ends when the last one has died.
 */
public class AraTrailEmitter extends FXObject {
    public static final IGuiTexture ICON = Icons.icon("photon", "trail");
    @LDLRegisterClient(name = "ara_trail", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new AraTrailEmitter();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }
    };

    @Persisted
    @Configurable(name = "AraTrailEmitter.config", subConfigurable = true)
    public final AraTrailConfig config = new AraTrailConfig();
    /**
     * The particle shares this emitter's config object, so edits to the config reach it directly.
     */
    private final AraTrailParticle trailParticle = new AraTrailParticle(this, config);
    /**
     * setRandomSeed seeds this source, which bake uses to sample width and colour.
     */
    private final RandomSource random = RandomSource.create();
    /**
     * The age counts scaled ticks: at a time scale of 0.5 it rises by half each tick.
     */
    private float age;
    private boolean windingDown;

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    @Override
    public void setRandomSeed(long seed) {
        random.setSeed(seed);
    }

    private boolean emitting() {
        // A looping trail keeps laying points until it winds down. Otherwise, with a duration of
        // 100 and a time scale of 0.5, it stops after 200 ticks.
        return !windingDown && (config.isLooping() || age < config.getDuration());
    }

    @Override
    protected void updateTick() {
        float dt = timeScale();
        // A time scale of 0, which timeScale clamps up to from below, freezes the trail: no ageing
        // and no points laid.
        if (dt <= 0) return;
        age += dt;
        trailParticle.update(transform().position(), dt, emitting());
        // The base removal is called directly, so the points are not cleared a second time, and it
        // still ends the children.
        if (windingDown && trailParticle.getPoints().isEmpty()) super.remove(true);
    }

    @Override
    public boolean isPlaying() {
        // Existing points keep the effect playing after emission stops, until they have all died.
        return !removed && (emitting() || !trailParticle.getPoints().isEmpty());
    }

    @Override
    public void preload(PreloadContext context) {
        for (MaterialSetting material : config.renderer.getMaterials()) material.getMaterial().preload(context);
    }

    /** One band segment between each two points, from the tail to the head. */
    @Override
    public void bake(PhotonWorldRenderState.Baking baking) {
        var points = trailParticle.getPoints();
        int segments = points.size() - 1;
        // Two points are needed to form one segment, so zero or one point draws nothing.
        if (segments < 1) return;
        // Points are moved relative to the camera before they are drawn.
        var camera = baking.camera.position().toVector3f();
        var vertices = PhotonWorldRenderState.quadBuffer(segments);
        for (int i = 0; i < segments; i++) {
            // 0 at the head, 1 at the tail
            float from = 1 - (float) i / segments, to = 1 - (float) (i + 1) / segments;
            PhotonWorldRenderState.ribbon(vertices,
                    new Vector3f(points.get(i).position).sub(camera), new Vector3f(points.get(i + 1).position).sub(camera),
                    config.getWidth().get(from, random::nextFloat).floatValue() / 2, config.getWidth().get(to, random::nextFloat).floatValue() / 2,
                    from, to, config.getColor().get(from, random::nextFloat).intValue(), config.getColor().get(to, random::nextFloat).intValue());
        }
        baking.quads(config.renderer, getName() + " trail", vertices.flip(), segments);
    }

    @Override
    public void reset() {
        super.reset();
        age = 0;
        windingDown = false;
        trailParticle.clear();
    }

    @Override
    public void remove(boolean force) {
        if (force) {
            // The points are dropped at once, so nothing is drawn after a forced removal.
            trailParticle.clear();
            super.remove(true);
        } else {
            // The object stays alive, and isPlaying stays true, until updateTick sees the last
            // point die.
            windingDown = true;
        }
    }
}
