package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.render.FXCompositeMode;
import com.lowdragmc.photon.client.render.PhotonStage;
import com.lowdragmc.photon.client.render.PremultipliedBlendPlan;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * How an object's draws reach the frame: its layer, its composite mode and its material slots.
 */
@Getter
@Setter
public class RendererSetting implements IPersistedSerializable, IConfigurable {
    /** The part of the level's frame a renderer belongs to. */
    public enum Layer {
        Translucent(PhotonStage.LAST),
        Opaque(PhotonStage.AFTER_OPAQUE_FEATURES);

        public final PhotonStage stage;

        Layer(PhotonStage stage) {
            this.stage = stage;
        }
    }

    @Persisted
    private Layer layer = Layer.Translucent;
    /** Draw the geometry as GPU instances of one; kept with the effect (the renderers draw plain geometry either way). */
    @Persisted
    private boolean useGPUInstance;
    @Persisted
    private FXCompositeMode compositeMode = FXCompositeMode.VANILLA;
    /** The draws glow: the frame blooms when this renderer draws in it. */
    @Persisted
    private boolean bloom;
    @Persisted
    @Configurable(name = "RendererSetting.materials")
    private List<MaterialSetting> materials = new ArrayList<>(List.of(new MaterialSetting()));

    public Runtime createRuntime() {
        return new Runtime(this);
    }

    /** What drawing reads of the setting while the object plays. */
    public static class Runtime {
        private final RendererSetting setting;

        public Runtime(RendererSetting setting) {
            this.setting = setting;
        }

        /**
         * The stage the draws run in: a late renderer goes to the effects layer when every material's blend can
         * be composited from it; otherwise, and for in-place renderers, its layer's stage.
         */
        public PhotonStage effectiveStage() {
            var stage = setting.getLayer().stage;
            if (setting.getCompositeMode() != FXCompositeMode.LATE || setting.getMaterials().isEmpty()) return stage;
            for (MaterialSetting material : setting.getMaterials()) {
                if (!PremultipliedBlendPlan.isLayerable(material.getBlendMode().function())) return stage;
            }
            return PhotonStage.DEFERRED;
        }
    }
}
