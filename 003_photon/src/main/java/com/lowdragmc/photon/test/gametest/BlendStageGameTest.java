package com.lowdragmc.photon.test.gametest;

import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.render.FXCompositeMode;
import com.lowdragmc.photon.client.render.PhotonStage;
import com.lowdragmc.photon.client.render.PremultipliedBlendPlan;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Checks that the effective stage of a late renderer depends only on its blend preset: opaque and
 * multiply stay on the translucent layer's stage, every other preset goes to
 * {@link PhotonStage#DEFERRED}, whether or not a premultiplied group was accumulating when the
 * renderer was baked.
 */
public final class BlendStageGameTest {

    private static final String STAGE_IGNORES_THE_BAKE_BEFORE = "fx_stage_ignores_the_bake_before";

    private BlendStageGameTest() {
    }

    public static void registerFunctions() {
        PhotonGameTests.registerFunction(STAGE_IGNORES_THE_BAKE_BEFORE, helper -> {
            // Restore the previous accumulating state rather than forcing it off.
            var restore = PremultipliedBlendPlan.accumulating();
            try {
                for (BlendMode.Preset preset : BlendMode.Preset.values()) {
                    var expected = preset == BlendMode.Preset.OPAQUE || preset == BlendMode.Preset.MULTIPLY
                            ? RendererSetting.Layer.Translucent.stage
                            : PhotonStage.DEFERRED;
                    for (boolean before : new boolean[] { false, true }) {
                        PremultipliedBlendPlan.setAccumulating(before);
                        var stage = late(preset).effectiveStage();
                        if (stage != expected) {
                            helper.fail(Component.literal("a late " + preset + " renderer baked after " +
                                    (before ? "an accumulating" : "an in-place") +
                                    " group goes to " + stage + ", not " + expected));
                            return;
                        }
                    }
                }
            } finally {
                PremultipliedBlendPlan.setAccumulating(restore);
            }
            helper.succeed();
        });
    }

    /**
     * Builds a translucent, late-composited renderer whose only material uses the preset's blend,
     * and returns its default render runtime.
     */
    private static RendererSetting.Runtime late(BlendMode.Preset preset) {
        var emitter = new ParticleEmitter();
        var renderer = emitter.config.renderer;
        renderer.setLayer(RendererSetting.Layer.Translucent);
        renderer.setCompositeMode(FXCompositeMode.LATE);
        var material = new MaterialSetting(new TextureMaterial());
        material.setBlend(preset.create());
        renderer.getMaterials().clear();
        renderer.getMaterials().add(material);
        return emitter.config.defaultRenderRuntime;
    }

    public static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        PhotonGameTests.registerFunctionTest(event, STAGE_IGNORES_THE_BAKE_BEFORE, PhotonGameTests.defaultTestData(environment));
    }
}
