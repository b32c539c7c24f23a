package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ToggleGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import lombok.Getter;
import lombok.Setter;

/**
 * The renderer of a particle emitter: each live particle is drawn as a quad facing as its mode says, or in the model
 * mode as the model's triangles, with each material.
 */
@Getter
@Setter
public class ParticleRendererSetting extends RendererSetting {
    /** Mask the particles by their custom data; kept with the effect (this renderer draws plain quads either way). */
    @Persisted
    private final CustomMask customMask = new CustomMask();

    public static class CustomMask extends ToggleGroup {}
    /** How a particle faces: the billboards turn to the camera, a horizontal quad or a model keeps its own frame. */
    public enum Mode {
        Billboard, VerticalBillboard, StretchedBillboard, Horizontal, Model;

        public boolean isBillboard() {
            return this == Billboard || this == VerticalBillboard || this == StretchedBillboard;
        }
    }

    @Persisted
    private Mode renderMode = Mode.Billboard;
    /** What the model mode draws each particle as, scaled by the particle's size. */
    @Persisted
    private MeshData model = new MeshData();
}
