/*
 * Runs the same depth-clear experiment twice, once with the colour view picked by PhotonDepthPairs
 * and once with the plain one, and compares what each leaves in a reused GL texture name. Each
 * round clears a depth texture, closes it, then allocates depth textures until GL returns the same
 * name. It presets that texture to BEFORE, clears it to CLEARED through a render pass and copies
 * it to a buffer. Because the copy completes asynchronously, start stores a Round under its name,
 * a waitUntil polls its done flag, and finish reads and frees it.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.render.PhotonDepthPairs;
import com.lowdragmc.photon.client.render.PhotonFramebufferBlit;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.GpuFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

/**
 * Checks whether a render pass clears a depth texture that got the GL name of a
 * closed one, once with the colour view chosen by {@link PhotonDepthPairs} and
 * once with the bare colour view.
 */
@LDLRegisterClient(name = "photon_depth_pairs", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class DepthPairsScenario implements UIScenario {
    /**
     * Textures are 4×4, so the readback buffer needs 4 bytes × 16 texels = 64 bytes.
     */
    private static final int SIZE = 4;
    /**
     * The reused texture is preset to this value before the pass, so reading it back means the
     * pass's clear never reached this texture.
     */
    private static final float BEFORE = 0.75f;
    private static final float CLEARED = 1f;

    /**
     * Holds everything that must stay open until the readback completes; whoever calls close
     * (finish or teardown) frees all of it.
     */
    private record Round(GpuTexture depth, GpuBuffer readback, AtomicBoolean done,
                         List<AutoCloseable> owned) implements AutoCloseable {
        @Override
        public void close() {
            readback.close();
            depth.close();
            // The owned resources are the second depth view, the colour view and the colour
            // texture. A failure on one is swallowed so the rest still get closed.
            for (var closeable : owned) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // best-effort cleanup
                }
            }
        }
    }

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("photon", "render");
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The round's name doubles as its key in the context state, which the waitUntil and finish
        // then look up.
        s.step("through PhotonDepthPairs", ctx -> start(ctx, "pairs", PhotonDepthPairs::color))
                .waitUntil("its depth is read back", ctx -> ((Round) ctx.get("pairs")).done.get())
                .step("the pass cleared the depth texture it attached", ctx -> {
                    // finish also closes the round and removes its key, so teardown skips a round
                    // that got this far.
                    float depth = finish(ctx, "pairs");
                    ctx.check("the reused name's new texture was cleared", depth == CLEARED, CLEARED, depth);
                })
                .step("the bare colour view", ctx -> start(ctx, "bare", (color, depth) -> color))
                .waitUntil("its depth is read back", ctx -> ((Round) ctx.get("bare")).done.get())
                .step("what the bare view did", ctx -> {
                    // Only logged, not checked, so the bare round passes whatever value it reads.
                    float depth = finish(ctx, "bare");
                    ctx.log("bare colour view: the new texture holds " + depth
                            + (depth == BEFORE ? " — the pass cleared the closed texture behind the reused name" : ""));
                })
                .teardown("free what a failed round left", ctx -> {
                    // Either key may be absent if its start step never ran or its finish already
                    // removed it.
                    for (var name : new String[]{"pairs", "bare"}) {
                        var round = (Round) ctx.get(name);
                        if (round != null) round.close();
                        ctx.state().remove(name);
                    }
                });
    }

    private static void start(TestContext ctx, String name,
                              BiFunction<GpuTextureView, GpuTextureView, GpuTextureView> colorFor) {
        var device = RenderSystem.getDevice();
        var encoder = device.createCommandEncoder();
        var color = device.createTexture(() -> "depth pairs colour",
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                GpuFormat.RGBA8, SIZE, SIZE, 1, 1);
        var colorView = device.createTextureView(color);

        var first = depth("depth pairs first");
        var firstView = device.createTextureView(first);
        // The first texture gets used as an attachment with the same colour view before it is
        // closed, mirroring the second round.
        clearThrough(colorFor.apply(colorView, firstView), firstView, 0.25);
        // The GL name is taken before close, since it is the value the allocation loop looks for.
        int reused = PhotonFramebufferBlit.glId(first);
        firstView.close();
        first.close();

        // create depth textures until GL hands out the closed texture's name again
        GpuTexture second = null;
        var others = new ArrayList<GpuTexture>();
        // Gives up after 64 allocations. Non-matching candidates stay open until the loop ends, so
        // GL cannot hand the same unwanted name out again within the loop.
        for (int i = 0; i < 64 && second == null; i++) {
            var candidate = depth("depth pairs second");
            if (PhotonFramebufferBlit.glId(candidate) == reused) {
                second = candidate;
            } else {
                others.add(candidate);
            }
        }
        others.forEach(GpuTexture::close);
        if (second == null) {
            // no round gets stored, so nothing else frees these
            colorView.close();
            color.close();
        }
        // When no match turned up, this fails the step, and no Round is stored for teardown to
        // find.
        ctx.require("GL gave a new texture the closed one's name", second != null);

        // Preset through the encoder rather than a pass, so only the following pass can move the
        // texels from 0.75 to 1.0.
        encoder.clearDepthTexture(second, BEFORE);
        var secondView = device.createTextureView(second);
        clearThrough(colorFor.apply(colorView, secondView), secondView, CLEARED);
        var readback = device.createBuffer(() -> "depth pairs readback", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, Float.BYTES * SIZE * SIZE);
        var done = new AtomicBoolean(false);
        // The callback fires once the copy is done and flips the flag that the waitUntil after
        // this step polls.
        encoder.copyTextureToBuffer(second, readback, 0, () -> done.set(true), 0);
        // From here the Round owns the colour texture and view as well, so they live until finish
        // or teardown.
        ctx.put(name, new Round(second, readback, done, List.of(secondView, colorView, color)));
    }

    private static GpuTexture depth(String label) {
        // A single-layer 4×4 DEPTH32 texture that can be a pass attachment and a copy source for
        // the readback.
        return RenderSystem.getDevice().createTexture(() -> label, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_RENDER_ATTACHMENT, GpuFormat.DEPTH32, SIZE, SIZE, 1, 1);
    }

    private static void clearThrough(GpuTextureView color, GpuTextureView depth, double value) {
        // an empty pass that only applies its clear values to the attachments
        var ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "depth pairs", color, OptionalInt.of(0), depth, OptionalDouble.of(value));
        // A pass is closed straight away, which ends it with only its clear values applied.
        if (ignored != null) ignored.close();
    }

    /**
     * Reads the first float of the readback. try-with-resources closes the round afterwards, and
     * finally removes the key even if mapping throws.
     */
    private static float finish(TestContext ctx, String name) {
        try (var round = (Round) ctx.get(name)) {
            try (var view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(round.readback, true, false)) {
                // Each texel was cleared to one value, so the first float, at offset 0, stands for
                // the whole texture.
                return view.data().getFloat(0);
            }
        } finally {
            ctx.state().remove(name);
        }
    }
}
