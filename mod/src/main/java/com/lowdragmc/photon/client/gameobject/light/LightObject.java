/*
 * Advances an age by the object's time scale on each update, and on each bake while it plays,
 * builds one DynamicLight at the normalised age and submits it. Intensity and volumetric strength
 * are read through a lazily built Runtime so they can be replaced live, while colour, range,
 * shadows and angles come straight from the config. One reseedable random source feeds the flicker
 * and every random draw of the functions.
 */
package com.lowdragmc.photon.client.gameobject.light;

import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.light.DynamicLight;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/**
 * A dynamic light at the object, added to the lights of each frame it is visible in, for its lifetime or, looping,
 * until removed.
 */
public class LightObject extends FXObject {
    public static final IGuiTexture ICON = Icons.icon("photon", "light");
    @LDLRegisterClient(name = "light", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new LightObject();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }
    };

    @Persisted
    @Configurable(name = "LightObject.config", subConfigurable = true)
    public final LightConfig config = new LightConfig();
    private final RandomSource random = RandomSource.create();
    private float age;
    /**
     * Built on the first call to runtime(), over suppliers that read this object's config, and
     * null until then.
     */
    private LightConfig.Runtime runtime;

    public LightConfig.Runtime runtime() {
        if (runtime == null) runtime = new LightConfig.Runtime(config);
        return runtime;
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
        // Wraps a looping age into one lifetime. A lifetime of 0 or less is never wrapped.
        if (config.isLooping() && config.getLifetime() > 0) age %= config.getLifetime();
    }

    @Override
    public boolean isPlaying() {
        // A non-looping light stops once its age reaches its lifetime, for example 100 ticks. A
        // looping one plays until it is removed.
        return !removed && (config.isLooping() || age < config.getLifetime());
    }

    /** The light of this frame, where the object is now. */
    @Override
    public void bake(PhotonWorldRenderState.Baking baking) {
        if (!isPlaying()) return;
        // Clamped to 1. Without a positive lifetime, every function is read at 0.
        float t = config.getLifetime() <= 0 ? 0 : Math.min(1, age / config.getLifetime());
        var position = transform().position();
        var color = config.getColor();
        // Scales the intensity down by up to the flicker fraction: a flicker of 0.3 gives a factor
        // in (0.7, 1], drawn anew on each bake.
        float flicker = 1 - config.getFlicker() * random.nextFloat();
        var light = new DynamicLight().at(position.x, position.y, position.z).color(color.r(), color.g(), color.b())
                .intensity(runtime().intensity.get().get(t, random::nextFloat).floatValue() * flicker)
                .range(config.getRange().get(t, random::nextFloat).floatValue())
                .shadows(config.isCastShadows()).sourceRadius(config.getSourceRadius());
        var volumetric = config.getVolumetric();
        if (volumetric.isEnable()) light.volumetric(runtime().volumetricStrength.get().get(t, random::nextFloat).floatValue());
        if (config.getType() == LightConfig.Type.Spot) {
            // A spot points down the object's local Y axis, turned into world space and normalised
            // so that the object's scale does not change its length.
            var down = transform().localToWorldMatrix().transformDirection(new Vector3f(0, -1, 0)).normalize();
            light.spot(down.x, down.y, down.z, config.getInnerAngle(), config.getOuterAngle());
        }
        PhotonLights.submit(light);
    }

    @Override
    public void reset() {
        super.reset();
        age = 0;
    }
}
