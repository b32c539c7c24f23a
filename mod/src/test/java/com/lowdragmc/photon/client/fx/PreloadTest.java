/*
 * Boots the client, registers a test object type whose preload records what it asks for, writes
 * effect files into the library assets folder, and drives `FXHelper.preload` or `keepPreloaded` by
 * running frames until the work is done. The tests check that a preloaded effect is cached and
 * reused by the play command, that kept effects are read again on a resource reload, that an
 * already-loaded texture is left alone, that animated config fields reach the warm-up, and that a
 * reload's warm-up compiles the pipelines drawing needs. Each test deletes the files it wrote.
 */
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.core.mixins.accessor.DeviceCachesAccessor;
import com.lowdragmc.photon.core.mixins.accessor.GpuDeviceAccessor;
import com.lowdragmc.photon.core.mixins.accessor.TextureManagerAccessor;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.property.ConfigPropertyType;

import static org.junit.jupiter.api.Assertions.*;

/** Effects warmed ahead of their first play, on the frames, and again after a resource reload. */
class PreloadTest {
    static Minecraft mc;

    /**
     * The third test writes a PNG to the matching path in the library assets folder,
     * photon/textures/test/warm.png.
     */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("photon", "textures/test/warm.png");

    /** An object whose warm-up asks for a texture, as a material's does. */
    static class Textured extends EmptyFXObject {
        /**
         * Registered as "test_textured" in `boot`, so an effect file holding a Textured object can
         * be read back.
         */
        static final FXObjectType TYPE = new FXObjectType() {
            @Override
            public IFXObject create() {
                return new Textured();
            }

            @Override
            public IGuiTexture icon() {
                return IGuiTexture.EMPTY;
            }
        };

        @Override
        public FXObjectType getFXObjectType() {
            return TYPE;
        }

        /** Whether the last warm-up was told that a track animates the field "size". */
        static boolean sizeAnimated;

        @Override
        public void preload(PreloadContext context) {
            context.texture(TEXTURE);
            sizeAnimated = context.isAnimated(this, "size");
        }
    }

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
        // This registration has to happen before any effect file containing a Textured object is
        // read.
        PhotonRegistries.FX_OBJECTS.register("test_textured", Textured.TYPE);
    }

    static File write(Identifier id) throws IOException {
        var object = new EmptyFXObject();
        object.setName("warm");
        return write(id, object);
    }

    /**
     * Writes a one-object effect as compressed NBT to <assets>/<namespace>/fx/<path>.fx. For
     * example, photon:test/preloaded goes to photon/fx/test/preloaded.fx.
     */
    static File write(Identifier id, IFXObject object) throws IOException {
        var fx = new FX();
        fx.getFxData().objects().add(object);
        var file = new File(LDLib2.getAssetsDir(), id.getNamespace() + "/fx/" + id.getPath() + ".fx");
        file.getParentFile().mkdirs();
        NbtIo.writeCompressed(fx.serializeNBT(Platform.getFrozenRegistry()), file.toPath());
        return file;
    }

    /** Runs frames until the future is done. */
    static <T> T frames(CompletableFuture<T> future) {
        // The check runs before each frame, so no frame runs when the future is already done. The
        // loop fails once 10 s of wall time have passed. `join` then returns the result or
        // rethrows the future's failure.
        for (long end = System.nanoTime() + 10_000_000_000L; !future.isDone(); mc.runFrame()) {
            assertTrue(System.nanoTime() < end, "done within 10 s of frames");
        }
        return future.join();
    }

    @Test
    void aPreloadedEffectPlaysWithoutReadingItsFile() throws IOException {
        var id = Identifier.fromNamespaceAndPath("photon", "test/preloaded");
        var file = write(id);
        FXHelper.clearCache();
        var preloaded = frames(FXHelper.preload(id));
        assertNotNull(preloaded);
        assertSame(preloaded, FXHelper.getCachedFX(id));
        // Nothing is left in the preloader's queue once the future has completed.
        assertEquals(0, FXPreloader.pendingJobs());
        // playing it now cannot read the file
        Files.delete(file.toPath());
        var player = mc.serverPlayer;
        var command = new CommandSourceStack(m -> {}, player.position(), player.serverLevel(), 4, player);
        // The command plays the effect at block 4 64 0, which is the position then looked up in
        // CACHE.
        mc.getSingleplayerServer().getCommands().performPrefixedCommand(command, "/photon fx photon:test/preloaded block 4 64 0");
        var playing = BlockEffectExecutor.CACHE.get(new BlockPos(4, 64, 0));
        assertNotNull(playing, "it plays");
        assertSame(preloaded, playing.getFirst().getFx());
        // This class has no per-test cleanup, so the test destroys its own effect.
        playing.getFirst().getRuntime().destroy(true);
    }

    @Test
    void aKeptEffectIsWarmAgainAfterAReload() throws IOException {
        var id = Identifier.fromNamespaceAndPath("photon", "test/kept");
        var file = write(id);
        FXHelper.clearCache();
        FXHelper.keepPreloaded(id);
        // `keepPreloaded` returns no future, so the loop polls the cache once per frame until the
        // effect appears.
        for (long end = System.nanoTime() + 10_000_000_000L; FXHelper.getCachedFX(id) == null; mc.runFrame()) {
            assertTrue(System.nanoTime() < end, "kept effects are warmed at once");
        }
        var before = FXHelper.getCachedFX(id);
        mc.reloadResourcePacks().join();
        var after = FXHelper.getCachedFX(id);
        // No frame runs between the reload and this lookup, so the reload itself must have warmed
        // the kept effect again.
        assertNotNull(after, "warm with no frame run since the reload");
        assertNotSame(before, after, "read again from the reloaded packs");
        Files.delete(file.toPath());
    }

    @Test
    void aPreloadedTextureFromTheLibraryFolderIsNotLoadedAgain() throws IOException {
        var png = new File(LDLib2.getAssetsDir(), "photon/textures/test/warm.png");
        png.getParentFile().mkdirs();
        // The 3×2 image is written under the library folder at TEXTURE's path. A width of 3
        // therefore shows the texture came from this file.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        var id = Identifier.fromNamespaceAndPath("photon", "test/textured");
        var file = write(id, new Textured());
        frames(FXHelper.preload(id));
        // Reads the manager's registered map directly, so the lookup itself cannot register or
        // load the texture.
        var loaded = ((TextureManagerAccessor) mc.getTextureManager()).photon$byPath().get(TEXTURE);
        assertNotNull(loaded, "the preload registered the texture");
        assertEquals(3, loaded.getTextureView().texture().getWidth(0), "read from the library folder's pack");
        // read again, the effect asks for the texture again: the preloader finds it loaded and leaves it
        FXHelper.clearCache();
        frames(FXHelper.preload(id));
        // The same instance as before means the second preload found the texture loaded and did
        // not replace it.
        assertSame(loaded, mc.getTextureManager().getTexture(TEXTURE));
        Files.delete(file.toPath());
    }

    @Test
    void aConfigFieldThatATrackAnimatesIsToldToThePreload() throws IOException {
        var id = Identifier.fromNamespaceAndPath("photon", "test/animated");
        var object = new Textured();
        var file = write(id, object);
        frames(FXHelper.preload(id));
        // The first file has no tracks, so the warm-up is told that "size" is not animated.
        assertFalse(Textured.sizeAnimated);
        var fx = new FX();
        fx.getFxData().objects().add(object);
        var track = new AnimationTrack();
        track.targetId(object.id());
        // Adds an animation track that targets the same object through a config property on
        // "size". The track is written to the same file, and `clearCache` forces the next preload
        // to read it.
        track.properties().add(new ConfigPropertyType("size").create(object));
        fx.getFxData().timeline().tracks().add(track);
        NbtIo.writeCompressed(fx.serializeNBT(Platform.getFrozenRegistry()), file.toPath());
        FXHelper.clearCache();
        frames(FXHelper.preload(id));
        assertTrue(Textured.sizeAnimated, "the track's config property, read back from the file, reaches the warm-up");
        Files.delete(file.toPath());
    }

    /** The pipelines the device has compiled. */
    static Set<Object> compiled() {
        // A copy of the device's pipeline cache keys, reached through mixin accessors. Because it
        // is a copy, later compilations do not change a snapshot already taken.
        return Set.copyOf(((DeviceCachesAccessor) ((GpuDeviceAccessor) RenderSystem.getDevice()).photon$backend()).photon$pipelineCache().keySet());
    }

    @Test
    void aKeptEmitterWarmsItsSubEffectAndTheVariantsItDrawsWithTheShadersAReloadBrings() throws IOException {
        // a pack over the mod's resources with a broken core/kila, as a user's pack may be
        var broken = new File(mc.gameDirectory, "resourcepacks/broken_kila/assets/photon/shaders/core/kila.fsh");
        broken.getParentFile().mkdirs();
        // A fragment shader with only a version line. The reload that follows is expected to make
        // the kila variant fail, as the assertion below confirms.
        Files.writeString(broken.toPath(), "#version 150\n");
        mc.reloadResourcePacks().join();
        var child = Identifier.fromNamespaceAndPath("photon", "test/sub_child");
        var childFile = write(child);
        var emitter = new ParticleEmitter();
        emitter.config.renderer.getMaterials().set(0, new MaterialSetting(new KilaMaterial()));
        emitter.config.subEmitters.setEnable(true);
        var sub = new SubEmittersSetting.Emitter();
        sub.setFxLocation(child);
        emitter.config.subEmitters.getEmitters().add(sub);
        var id = Identifier.fromNamespaceAndPath("photon", "test/sub_parent");
        var file = write(id, emitter);
        FXHelper.clearCache();
        // warmed while core/kila is broken: its variant fails to compile
        FXHelper.keepPreloaded(id);
        // the sub-effect is read off the render thread, so the queue may be empty while its file is still read
        for (long end = System.nanoTime() + 10_000_000_000L; FXHelper.getCachedFX(id) == null || FXHelper.getCachedFX(child) == null
                || FXPreloader.pendingJobs() > 0; mc.runFrame()) {
            assertTrue(System.nanoTime() < end, "the kept effect and its sub-emitter's effect are warmed at once");
        }
        var slot = emitter.config.renderer.getMaterials().getFirst();
        // While the broken shader is in place, the material yields no render type.
        assertNull(slot.getMaterial().getRenderType(slot, PrimitiveTopology.QUADS), "the pack's core/kila has no main");
        Files.delete(broken.toPath());
        mc.reloadResourcePacks().join();
        // Snapshot taken right after the reload, before anything draws.
        var warmed = compiled();
        assertNotNull(slot.getMaterial().getRenderType(slot, PrimitiveTopology.QUADS), "the reload forgets the failure");
        // Asking for the render type added no new pipeline, so the reload's warm-up had already
        // compiled it.
        assertEquals(warmed, compiled(), "the reload's warm-up compiled what drawing it asks for");
        Files.delete(file.toPath());
        Files.delete(childFile.toPath());
    }
}
