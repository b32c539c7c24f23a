/*
 * Advances an age by the object's time scale on each update, and on each bake turns the config and
 * the object's world matrix into one fog volume for the dynamic lights. The age, wrapped when
 * looping, gives the normalised time the density is read at. The matrix gives the centre and the
 * size. A non-looping volume that outlives its duration submits nothing, and a reset starts the
 * age again at zero.
 */
package com.lowdragmc.photon.client.gameobject.light;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.light.DynamicLightRenderer;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/**
 * A fog volume at the object, of the object's scale, added to the fog of each frame it is visible in.
 */
public class FogVolumeObject extends FXObject {
    public static final IGuiTexture ICON = Icons.icon("photon", "fog");
    @LDLRegisterClient(name = "fog_volume", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new FogVolumeObject();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }
    };

    @Persisted
    @Configurable(name = "FogVolumeObject.config", subConfigurable = true)
    public final FogVolumeConfig config = new FogVolumeConfig();
    /**
     * Feeds the density function's random draws, which are drawn anew on each bake.
     */
    private final RandomSource random = RandomSource.create();
    private float age;

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    @Override
    protected void updateTick() {
        age += timeScale();
        // Looping wraps the age into one duration: with a duration of 100, an age of 99.5 plus a
        // step of 1 becomes 0.5. A duration of 0 or less skips the wrap, so the age just grows.
        if (config.isLooping() && config.getDuration() > 0) age %= config.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return !removed && (config.isLooping() || age < config.getDuration());
    }

    @Override
    public void bake(PhotonWorldRenderState.Baking baking) {
        if (!isPlaying()) return;
        // An age of 50 of 100 gives 0.5. A duration of 0 or less gives 0, so the density is read
        // at its start.
        float t = config.getDuration() <= 0 ? 0 : Math.min(1, age / config.getDuration());
        var matrix = transform().localToWorldMatrix();
        var position = matrix.getTranslation(new Vector3f());
        var size = matrix.getScale(new Vector3f());
        var noise = config.getNoise();
        PhotonLights.submit(new DynamicLightRenderer.FogVolume(position.x, position.y, position.z, size.x, size.y, size.z,
                config.getShape() == FogVolumeConfig.Shape.Sphere, config.getDensity().get(t, random::nextFloat).floatValue(),
                config.getAbsorption(), config.getEdgeFalloff(), noise.isEnable() ? noise.getScale() : 0));
    }

    @Override
    public void reset() {
        super.reset();
        age = 0;
    }
}
