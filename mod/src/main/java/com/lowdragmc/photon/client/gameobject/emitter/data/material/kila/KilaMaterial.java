package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A material of the {@code core/kila} shader: a main texture tinted by a colour, optionally lit by the world's light
 * and fogged. Its pipelines are leased from {@link KilaPipelines}; its constants live in a {@link KilaValues} block.
 */
@LDLRegisterClient(name = "kila_material", registry = "photon:material")
public class KilaMaterial implements IMaterial, IPersistedSerializable {
    private static final String MAIN = "MainSampler";
    private static final KilaBlock BLOCK = new KilaBlock(List.of(new KilaBlock.Member("Color", KilaBlock.Type.VEC4)));

    @Persisted
    public KilaTexture main = new KilaTexture();
    /** ARGB tint of the main texture. */
    @Persisted
    public int color = 0xFFFFFFFF;
    @Persisted
    public boolean worldLight;
    @Persisted
    public boolean fog = true;
    /** Stacked distortion: the draws add screen offsets that bend the frame behind them, instead of colour. */
    @Persisted
    public boolean screenStack;

    private final KilaPipelines.Lease lease = new KilaPipelines.Lease();
    private final Map<RenderPipeline, RenderType> types = new IdentityHashMap<>();
    @Nullable
    private KilaValues values;

    public KilaMaterial() {
    }

    /** The layout of the current settings. */
    KilaLayout layout() {
        var defines = new ArrayList<String>();
        defines.add(BLOCK.define());
        if (fog) defines.add("KILA_FOG");
        if (screenStack) defines.add("KILA_SCREEN_STACK");
        return new KilaLayout(defines, List.of(new KilaLayout.Texture(MAIN, main)), List.of(), worldLight);
    }

    /** The pipeline of the slot's state; null while that variant does not compile. */
    @Nullable
    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        var state = PhotonPipelines.ParticlePipelineKey.of(setting, mode);
        return type(KilaPipelines.get(lease, layout(), screenStack ? KilaPipelines.stacked(state) : state, null, false));
    }

    @Nullable
    @Override
    public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        return type(KilaPipelines.get(lease, layout(), KilaPipelines.preview(setting.getBlendMode().function(), mode), null, false));
    }

    @Nullable
    private RenderType type(@Nullable RenderPipeline pipeline) {
        if (pipeline == null) return null;
        if (values == null) values = new KilaValues("Kila material", BLOCK);
        values.set("Color", (color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f);
        values.upload();
        return types.computeIfAbsent(pipeline, p -> RenderType.create("photon_kila", RenderSetup.builder(p).withTexture(MAIN, main.texture).createRenderSetup()));
    }

    @Override
    public void preload(PreloadContext context) {
        context.texture(main.texture);
    }

    @Override
    public KilaMaterial copy() {
        var copy = new KilaMaterial();
        copy.deserializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry(), serializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry()));
        return copy;
    }
}
