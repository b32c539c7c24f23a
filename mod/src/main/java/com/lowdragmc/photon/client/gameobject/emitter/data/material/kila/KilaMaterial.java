package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.math.HDRColor;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A material of the {@code core/kila} shader: a main texture tinted by a colour, optionally lit by the world's light
 * and fogged. Its pipelines are leased from {@link KilaPipelines}; its constants live in a {@link KilaValues} block.
 */
@LDLRegisterClient(name = "kila_material", registry = "photon:material")
public class KilaMaterial implements IMaterial, IPersistedSerializable, IConfigurable {
    private static final String MAIN = "MainSampler";
    private static final String DISTORTION = "DistortionSampler";
    private static final KilaBlock BLOCK = new KilaBlock(List.of(new KilaBlock.Member("Color", KilaBlock.Type.VEC4),
            new KilaBlock.Member("Distortion", KilaBlock.Type.VEC4)));

    /** A texture input of the material. */
    public static class Slot implements IPersistedSerializable {
        @Persisted
        public KilaTexture texture = new KilaTexture();
    }

    /** Screen distortion: the draws bend the frame behind them by a texture (or noise), at a strength. */
    public static class ScreenDistortion implements IPersistedSerializable {
        @Persisted
        private boolean enable;
        @Persisted
        public KilaTexture texture = new KilaTexture();
        @Persisted
        public Strength strength = new Strength();
        /** Asks for the stacked form: offsets accumulated over the frame, bent once. */
        @Persisted
        public boolean stack;
        /** Whether the last pipeline chosen draws stacked (the stack asked for, and the stacked passes can run). */
        public boolean stacking;

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    /** How far the distortion bends, in screen units. */
    public static class Strength implements IPersistedSerializable {
        @Persisted
        public float value = 0.02f;
    }

    @Persisted
    public Slot main = new Slot();
    /** The tint of the main texture, its RGB scaled by the intensity. */
    @Persisted
    public HDRColor color = new HDRColor(1, 1, 1, 1, 1);
    @Persisted
    public boolean worldLight;
    @Persisted
    public boolean fog = true;
    /** Stacked distortion: the draws add screen offsets that bend the frame behind them, instead of colour. */
    @Persisted
    public boolean screenStack;
    @Persisted
    public ScreenDistortion screenDistortion = new ScreenDistortion();
    /** The optional shader stages, in the order they run. */
    @Persisted
    public List<KilaModule> modules = new ArrayList<>();

    private final KilaPipelines.Lease lease = new KilaPipelines.Lease();
    private final Map<RenderPipeline, RenderType> types = new IdentityHashMap<>();
    /** The texture identifiers the cached render types were built with. */
    @Nullable
    private Identifier typesMain, typesDistortion;
    @Nullable
    private KilaValues values;

    public KilaMaterial() {
    }

    /** The layout of the current settings. */
    KilaLayout layout() {
        var defines = new ArrayList<String>();
        defines.add(BLOCK.define());
        if (fog) defines.add("KILA_FOG");
        if (stacked()) defines.add("KILA_SCREEN_STACK");
        for (KilaModule module : modules) defines.add(module.define());
        var textures = new ArrayList<KilaLayout.Texture>();
        textures.add(new KilaLayout.Texture(MAIN, main.texture));
        if (screenDistortion.isEnable()) {
            defines.add("KILA_SCREEN_DISTORTION");
            if (screenDistortion.texture.noise != null) defines.add("KILA_DISTORTION_NOISE_" + screenDistortion.texture.noise.name());
            else textures.add(new KilaLayout.Texture(DISTORTION, screenDistortion.texture));
        }
        return new KilaLayout(defines, textures, List.of(), worldLight);
    }

    /** Its rows, then a row of two pickers: a preset's settings replace this material's, or a module is added. */
    @Override
    public void buildConfigurator(ConfiguratorGroup father) {
        IConfigurable.super.buildConfigurator(father);
        var row = new Configurator();
        row.addChildren(new Button().setText("photon.kila.browse_presets").setOnClick(e -> pick(row, "photon.kila.presets", KilaPresets.values(),
                        preset -> deserializeNBT(Platform.getFrozenRegistry(), ((KilaMaterial) preset.create()).serializeNBT(Platform.getFrozenRegistry())))),
                new Button().setText("photon.kila.add_module").setOnClick(e -> pick(row, "photon.kila.modules", KilaModule.values(), modules::add)));
        father.addConfigurator(row);
    }

    /** A dialog listing the choices by name; a click picks one and closes it. */
    private static <T extends Enum<T>> void pick(UIElement host, String title, T[] choices, Consumer<T> onPick) {
        var dialog = new Dialog().setTitle(title);
        for (T choice : choices) {
            var words = new ArrayList<String>();
            for (String word : choice.name().toLowerCase(Locale.ROOT).split("_")) words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
            var button = new Button().setOnClick(e -> {
                onPick.accept(choice);
                dialog.close();
            });
            dialog.addContent(button.setText(Component.literal(String.join(" ", words))));
        }
        dialog.show(host);
    }

    /** Whether the draws are stacked distortion: the heat-haze kind, or a screen distortion asking for the stack. */
    private boolean stacked() {
        return screenStack || screenDistortion.isEnable() && screenDistortion.stack;
    }

    /** The pipeline of the slot's state; null while that variant does not compile. */
    @Nullable
    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        var state = PhotonPipelines.ParticlePipelineKey.of(setting, mode);
        boolean stacked = stacked();
        screenDistortion.stacking = stacked && com.lowdragmc.photon.client.render.StackedDistortion.available();
        return type(KilaPipelines.get(lease, layout(), stacked ? KilaPipelines.stacked(state) : state, null, false));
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
        values.set("Color", color.r() * color.intensity(), color.g() * color.intensity(), color.b() * color.intensity(), color.a());
        var distortion = screenDistortion.texture;
        values.set("Distortion", screenDistortion.isEnable() ? screenDistortion.strength.value : 0, distortion.noiseScale, distortion.scrollU, distortion.scrollV);
        values.upload();
        if (!Objects.equals(typesMain, main.texture.texture) || !Objects.equals(typesDistortion, distortion.texture)) {
            types.clear();
            typesMain = main.texture.texture;
            typesDistortion = distortion.texture;
        }
        return types.computeIfAbsent(pipeline, p -> {
            var setup = RenderSetup.builder(p).withTexture(MAIN, main.texture.texture, () -> KilaSamplers.of(main.texture));
            if (screenDistortion.isEnable() && distortion.noise == null) setup.withTexture(DISTORTION, distortion.texture, () -> KilaSamplers.of(screenDistortion.texture));
            return RenderType.create("photon_kila", setup.createRenderSetup());
        });
    }

    @Override
    public void preload(PreloadContext context) {
        context.texture(main.texture.texture);
        if (screenDistortion.isEnable() && screenDistortion.texture.noise == null) context.texture(screenDistortion.texture.texture);
    }

    @Override
    public KilaMaterial copy() {
        var copy = new KilaMaterial();
        copy.deserializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry(), serializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry()));
        return copy;
    }
}
