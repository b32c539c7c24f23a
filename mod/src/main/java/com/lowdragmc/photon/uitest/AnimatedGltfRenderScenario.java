package com.lowdragmc.photon.uitest;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** The animated glTF fixture the scenarios load: {@code fox.glb}, a binary glTF beside this class. */
final class AnimatedGltfRenderScenario {
    private AnimatedGltfRenderScenario() {}

    /** The fixture's bytes, or null when it is not among the resources. */
    @Nullable
    static byte[] readFixture() {
        try (InputStream in = AnimatedGltfRenderScenario.class.getResourceAsStream("fox.glb")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
