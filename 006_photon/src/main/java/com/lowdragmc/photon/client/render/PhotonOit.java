package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/// Photon's hook into vanilla's order-independent transparency.
///
/// Builds and caches the OIT depth-bounds, transmittance and accumulate variants of a blended
/// pipeline whose fragment shader supports OIT, and tracks per-frame state for [PhotonOitComposite].
public final class PhotonOit {
    /// Shader define marking a premultiplied-alpha source.
    static final String PREMULTIPLIED_DEFINE = "PHOTON_OIT_PREMULTIPLIED";
    /// Shader define marking an additive source with `src = one`.
    static final String ADDITIVE_ONE_DEFINE = "PHOTON_OIT_ADDITIVE_ONE";
    private static final String KG_PREMULTIPLIED_DEFINE = "KG_PREMULTIPLIED_ALPHA";
    private static final String KG_ADDITIVE_ONE_DEFINE = "KG_ADDITIVE_ONE";
    /// Vanilla's additive OIT mode.
    private static final String VANILLA_ADDITIVE_DEFINE = "OIT_ADDITIVE";

    public enum Blend {
        /// `src_alpha * src`, `one_minus_src_alpha * dst`.
        ALPHA,
        /// `one * src`, `one_minus_src_alpha * dst`.
        PREMULTIPLIED,
        /// `src_alpha * src`, `one * dst`.
        ADDITIVE,
        /// `one * src`, `one * dst`.
        ADDITIVE_ONE
    }

    private static final Pattern COMMENTS = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\n]*");

    /// One entry per base pipeline that was checked: the built set, or empty when the pipeline
    /// does not support OIT. Also the index used to release a pipeline's variants.
    private static final Map<RenderPipeline, Optional<OitPipelineSet>> SETS = new WeakHashMap<>();

    /// Photon geometry was drawn through OIT this frame.
    private static boolean drew;
    /// Some of this frame's OIT draws bloom.
    private static boolean bloom;
    private static int drawsThisFrame;
    private static int drawsLastFrame;
    private static boolean compositedThisFrame;
    private static boolean compositedLastFrame;

    private PhotonOit() {}

    /// Enabled in the config, improved transparency is on, and no shader pack is in use.
    public static boolean active() {
        return enabled()
                && Minecraft.getInstance().gameRenderer.useImprovedTransparency()
                && !IrisCompat.isUsingShaderPack();
    }

    public static boolean enabled() {
        return PhotonConfig.INSTANCE.orderIndependentTransparency.get();
    }

    public static @Nullable Blend blendOf(RenderPipeline pipeline) {
        var targets = pipeline.getColorTargetStates();
        if (targets.size() != 1 || targets.getFirst() == null) return null;
        var bf = targets.getFirst().blendFunction();
        if (bf.isEmpty()) return null;
        var color = bf.get().color();
        if (color.op() != BlendOp.ADD) return null;
        var src = color.sourceFactor();
        var dst = color.destFactor();
        if (dst == BlendFactor.ONE_MINUS_SRC_ALPHA) {
            if (src == BlendFactor.SRC_ALPHA) return Blend.ALPHA;
            if (src == BlendFactor.ONE) return Blend.PREMULTIPLIED;
        } else if (dst == BlendFactor.ONE) {
            if (src == BlendFactor.SRC_ALPHA) return Blend.ADDITIVE;
            if (src == BlendFactor.ONE) return Blend.ADDITIVE_ONE;
        }
        return null;
    }

    /// Whether the pipeline blends additively.
    public static boolean addsLight(RenderPipeline pipeline) {
        var blend = blendOf(pipeline);
        return blend == Blend.ADDITIVE || blend == Blend.ADDITIVE_ONE;
    }

    public static @Nullable OitPipelineSet set(RenderPipeline base) {
        var cached = SETS.get(base);
        if (cached == null) {
            cached = Optional.ofNullable(build(base));
            SETS.put(base, cached);
        }
        return cached.orElse(null);
    }

    public static @Nullable RenderPipeline variant(RenderPipeline base, OitStage stage) {
        var set = set(base);
        return set == null ? null : set.getPipeline(stage);
    }

    private static @Nullable OitPipelineSet build(RenderPipeline base) {
        var blend = blendOf(base);
        var depth = base.getDepthStencilState();
        var fragment = base.getShaders().get(ShaderType.FRAGMENT);
        if (blend == null || depth == null || depth.depthTest() == CompareOp.ALWAYS_PASS
                || fragment == null || PhotonPipelines.isWireframe(base)) return null;
        if (StackedDistortion.isStacked(base)) return null;

        var twin = PhotonShaderSources.oitTwin(fragment);
        var code = code(twin != null ? twin : fragment);
        if (code == null) return null;
        // Only shaders that actually implement the OIT phases get variants.
        if (!code.contains("photon:oit.glsl") && !code.contains("executeAlphaOnlyPhase")) return null;

        var built = new OitPipelineSet(
                variant(base, twin, blend, RenderPipelines.OIT_DEPTH_BOUNDS_SNIPPET, "depth_bounds"),
                variant(base, twin, blend, RenderPipelines.OIT_TRANSMITTANCE_SNIPPET, "transmittance"),
                variant(base, twin, blend, RenderPipelines.OIT_ACCUMULATE_SNIPPET, "accumulate"));
        // All stages must compile, otherwise the whole set is dropped.
        for (var stage : OitStage.values()) {
            if (PhotonPipelines.compiled(built.getPipeline(stage)) == null) {
                release(built); // drop the pipelines already handed out
                return null;
            }
        }
        return built;
    }

    /// The base pipeline rebuilt for one OIT stage: the stage's snippet minus uniforms the base
    /// already declares, the OIT twin fragment if there is one, and the blend mode's defines.
    private static RenderPipeline variant(RenderPipeline base, @Nullable Identifier fragment, Blend blend,
                                          RenderPipeline.Snippet phase, String name) {
        var loc = base.getLocation();
        var builder = base.toBuilder()
                .withLocation(Identifier.fromNamespaceAndPath(loc.getNamespace(),
                        "pipeline/oit_" + name + "_" + loc.getPath().replace('/', '_')))
                .withUnusedColorTargetState(0)
                .withSnippet(withoutDeclared(phase, base));
        if (fragment != null) builder.withFragmentShader(fragment);
        switch (blend) {
            case PREMULTIPLIED -> builder
                    .withShaderDefine(PREMULTIPLIED_DEFINE)
                    .withShaderDefine(KG_PREMULTIPLIED_DEFINE);
            case ADDITIVE -> builder.withShaderDefine(VANILLA_ADDITIVE_DEFINE);
            case ADDITIVE_ONE -> builder
                    .withShaderDefine(VANILLA_ADDITIVE_DEFINE)
                    .withShaderDefine(ADDITIVE_ONE_DEFINE)
                    .withShaderDefine(KG_ADDITIVE_ONE_DEFINE);
            case ALPHA -> { }
        }
        return builder.build();
    }

    private static RenderPipeline.Snippet withoutDeclared(RenderPipeline.Snippet snippet, RenderPipeline base) {
        var declared = new HashSet<String>();
        for (var uniform : BindGroupLayout.flattenUniforms(List.copyOf(base.getBindGroupLayouts()))) {
            declared.add(uniform.name());
        }
        var layouts = new ArrayList<BindGroupLayout>();
        for (var layout : snippet.bindGroupLayouts().orElse(List.of())) {
            var builder = BindGroupLayout.builder();
            boolean any = false;
            for (var uniform : layout.uniforms()) {
                if (declared.contains(uniform.name())) continue;
                any = true;
                if (uniform.gpuFormat() != null) {
                    builder.withUniform(uniform.name(), uniform.type(), uniform.gpuFormat());
                } else {
                    builder.withUniform(uniform.name(), uniform.type());
                }
            }
            if (any) layouts.add(builder.build());
        }
        return new RenderPipeline.Snippet(snippet.shaders(), snippet.shaderDefines(),
                Optional.of(List.copyOf(layouts)), snippet.colorTargetStates(),
                snippet.activeColorTargetStateCount(), snippet.depthStencilState(), snippet.polygonMode(),
                snippet.cull(), snippet.vertexFormatPerBuffer(), snippet.vertexFormatMode(),
                snippet.pushConstantSize());
    }

    private static @Nullable String code(Identifier fragment) {
        var source = PhotonShaderSources.source(fragment, ShaderType.FRAGMENT);
        // Comments are stripped so a mention inside one does not count as an invocation.
        return source == null ? null : COMMENTS.matcher(source).replaceAll(" ");
    }

    /// Forgets the cached set of a base pipeline and releases its variants.
    static void release(RenderPipeline base) {
        var cached = SETS.remove(base);
        if (cached != null) cached.ifPresent(PhotonOit::release);
    }

    private static void release(OitPipelineSet set) {
        for (var stage : OitStage.values()) PhotonPipelines.release(set.getPipeline(stage));
    }

    static void onResourceReload() {
        SETS.clear();
    }

    /// Per-level reset of the draw flags.
    public static void beginLevel() {
        drew = false;
        bloom = false;
    }

    static void noteDrawn(boolean blooms, int draws) {
        drew = true;
        bloom |= blooms;
        drawsThisFrame += draws;
    }

    static void noteComposited() {
        compositedThisFrame = true;
    }

    public static int drawsLastFrame() {
        return drawsLastFrame;
    }

    public static boolean compositedLastFrame() {
        return compositedLastFrame;
    }

    /// Whether Photon geometry was drawn through OIT this frame.
    public static boolean drew() {
        return drew;
    }

    /// Whether some of this frame's OIT draws bloom.
    static boolean blooms() {
        return bloom;
    }

    /// Per renderer frame: resets the flags and rolls this frame's counters over to the last frame.
    static void endFrame() {
        RenderSystem.assertOnRenderThread();
        beginLevel();
        drawsLastFrame = drawsThisFrame;
        drawsThisFrame = 0;
        compositedLastFrame = compositedThisFrame;
        compositedThisFrame = false;
    }
}
