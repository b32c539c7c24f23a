/*
 * Exports effects into .fxpack files with FXPackExporter, reloads resource packs to mount them,
 * and checks how `FXPacks.resolve`, `listFx` and `removeFx` and `FXHelper` lookups report and
 * serve them. `cleanUp` runs both before and after the class. It deletes every "test_" pack, the
 * overlay zip, the source effect and the library materials, then reloads so nothing from a run
 * stays mounted. All pack names start with "test_" so that this cleanup finds them.
 */
package com.lowdragmc.photon.client.fx.fxpack;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks.Resolution.Status;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.UIResourceMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.resource.MaterialResource;
import it.unimi.dsi.fastutil.Pair;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/** Fx packs exported, mounted by a resource reload, resolved, played and edited. */
class FXPacksTest {
    static Minecraft mc;

    @BeforeAll
    static void boot() throws IOException {
        mc = ConsoleLauncher.boot(message -> {});
        cleanUp();
    }

    @AfterAll
    static void cleanUp() throws IOException {
        // `File.listFiles` returns null when the folder does not exist, hence the null check.
        var packs = FXPacks.getFxPacksDir().listFiles((dir, name) -> name.startsWith("test_"));
        if (packs != null) for (var pack : packs) Files.delete(pack.toPath());
        Files.deleteIfExists(over().toPath());
        Files.deleteIfExists(new File(LDLib2.getAssetsDir(), "photon/fx/test/pack_source.fx").toPath());
        for (var name : List.of("inner", "outer")) Files.deleteIfExists(material(name).toPath());
        // The reload unmounts the packs that were just deleted.
        mc.reloadResourcePacks().join();
    }

    static File pack(String name) {
        return new File(FXPacks.getFxPacksDir(), name + ".fxpack");
    }

    static File over() {
        // A resource pack zip in the game's resourcepacks folder. `resolve` reports it as
        // "file/test_over.zip".
        return new File(mc.gameDirectory, "resourcepacks/test_over.zip");
    }

    static File material(String name) {
        // A library material file under the global resources, named for example test_inner.nbt.
        return new File(LDLib2.getAssetsDir(), "ldlib2/resources/global/test_" + name + ".nbt");
    }

    static FX effect(IFXObject... objects) {
        var fx = new FX();
        fx.getFxData().objects().addAll(List.of(objects));
        return fx;
    }

    static EmptyFXObject named(String name) {
        var object = new EmptyFXObject();
        object.setName(name);
        return object;
    }

    static FXPackExporter.Result export(File pack, String packName, String fxName, FX fx) throws IOException {
        // The exported effect's id is packName:fxName, for example test_live:spark.
        return FXPackExporter.exportInto(pack, packName, fxName, fx, Platform.getFrozenRegistry());
    }

    static List<String> names(Identifier id) {
        var fx = FXHelper.getFX(id);
        // Null when the effect cannot be found, so a test can compare either a name list or null.
        return fx == null ? null : fx.getFxData().objects().stream().map(IFXObject::getName).toList();
    }

    @Test
    void anExportedPackWithItsSourcesIsLiveAfterAReload() throws IOException {
        var source = Identifier.fromNamespaceAndPath("photon", "test/pack_source");
        var sourceFile = new File(LDLib2.getAssetsDir(), "photon/fx/test/pack_source.fx");
        sourceFile.getParentFile().mkdirs();
        NbtIo.writeCompressed(effect(named("placed")).serializeNBT(Platform.getFrozenRegistry()), sourceFile.toPath());
        var missing = Identifier.fromNamespaceAndPath("photon", "test/nowhere");
        var pack = pack("test_live");

        // The export carries the effect itself plus the source file it places, so the file count
        // is 2. The instance pointing at the missing id adds one warning that names that id.
        var result = export(pack, "test_live", "spark", effect(named("spark"), new FXInstanceObject(source), new FXInstanceObject(missing)));
        var id = Identifier.fromNamespaceAndPath("test_live", "spark");
        assertEquals(id, result.fxId());
        assertEquals(2, result.fileCount(), "the effect and the source it places");
        assertEquals(1, result.warnings().size());
        assertTrue(result.warnings().getFirst().contains(missing.toString()));
        // Before a reload the pack is valid on disk but not mounted, and its effect does not play.
        assertEquals(Status.NOT_MOUNTED, FXPacks.resolve(pack, id).status());
        assertTrue(FXPacks.isLoadable(pack));
        assertFalse(FXPacks.isMounted(pack));
        assertNull(FXHelper.getFX(id), "not playable before the reload");

        mc.reloadResourcePacks().join();
        // The source file is deleted before the lookup, so a PLACED instance shows the source was
        // read from the pack.
        Files.delete(sourceFile.toPath());
        assertTrue(FXPacks.isMounted(pack));
        assertEquals(new FXPacks.Resolution(Status.LIVE, "fxpack/test_live.fxpack"), FXPacks.resolve(pack, id));
        var fx = FXHelper.getFX(id);
        assertNotNull(fx);
        assertEquals("spark", fx.getFxData().objects().getFirst().getName());
        var placement = ((FXInstanceObject) fx.getFxData().objects().get(1)).getPlacement();
        assertEquals(InstanceBaker.Status.PLACED, placement.status(), "the source comes from the pack");
    }

    @Test
    void aPackShadowedByAnotherReportsTheOther() throws IOException {
        var pack = pack("test_under");
        var id = Identifier.fromNamespaceAndPath("test_under", "fire");
        export(pack, "test_under", "fire", effect(named("under")));
        // a resource pack above the fx packs carries the same effect
        export(over(), "test_under", "fire", effect(named("over")));
        mc.reloadResourcePacks().join();
        // Both the fx pack and the zip carry test_under:fire. `resolve` names the zip as the
        // source that wins, and the played effect holds the zip's object, "over".
        assertEquals(new FXPacks.Resolution(Status.SHADOWED, "file/test_over.zip"), FXPacks.resolve(pack, id));
        assertEquals(List.of("over"), names(id));
    }

    @Test
    void removeFxTakesAnEffectOut() throws IOException {
        var pack = pack("test_remove");
        export(pack, "test_remove", "a", effect(named("a")));
        export(pack, "test_remove", "b", effect(named("b")));
        // `listFx` returns the ids in the order they were exported, a then b.
        assertEquals(List.of(Identifier.fromNamespaceAndPath("test_remove", "a"), Identifier.fromNamespaceAndPath("test_remove", "b")), FXPacks.listFx(pack));
        FXPacks.removeFx(pack, Identifier.fromNamespaceAndPath("test_remove", "a"));
        assertEquals(List.of(Identifier.fromNamespaceAndPath("test_remove", "b")), FXPacks.listFx(pack));
        mc.reloadResourcePacks().join();
        assertNull(FXHelper.getFX(Identifier.fromNamespaceAndPath("test_remove", "a")));
        assertEquals(List.of("b"), names(Identifier.fromNamespaceAndPath("test_remove", "b")));
    }

    @Test
    void aBrokenZipIsReportedAndTheRestStillLoads() throws IOException {
        var broken = pack("test_broken");
        Files.writeString(broken.toPath(), "not a zip");
        var good = pack("test_good");
        export(good, "test_good", "ok", effect(named("ok")));
        // A pack file that is not a zip does not fail the reload. Reading or editing it throws
        // IOException, `resolve` reports MISSING, and the good pack still plays.
        assertFalse(mc.reloadResourcePacks().isCompletedExceptionally());
        assertThrows(IOException.class, () -> FXPacks.listFx(broken));
        assertThrows(IOException.class, () -> FXPacks.removeFx(broken, Identifier.fromNamespaceAndPath("test_broken", "x")));
        assertEquals(Status.MISSING, FXPacks.resolve(broken, Identifier.fromNamespaceAndPath("test_broken", "x")).status());
        assertEquals(List.of("ok"), names(Identifier.fromNamespaceAndPath("test_good", "ok")));
    }

    @Test
    void aMissingEffectIsMissingEverywhere() throws IOException {
        var pack = pack("test_missing");
        var id = Identifier.fromNamespaceAndPath("test_missing", "none");
        export(pack, "test_missing", "some", effect(named("some")));
        // Removing an id the pack does not hold throws NoSuchFileException.
        assertThrows(NoSuchFileException.class, () -> FXPacks.removeFx(pack, id));
        mc.reloadResourcePacks().join();
        assertEquals(Status.MISSING, FXPacks.resolve(pack, id).status());
        assertNull(FXHelper.getFX(id));
        CompletableFuture<FX> preload = FXHelper.preload(id);
        // This loop stops at the deadline instead of failing inside it, so the assertion that
        // follows reports the timeout.
        for (long end = System.nanoTime() + 10_000_000_000L; !preload.isDone() && System.nanoTime() < end; ) mc.runFrame();
        assertTrue(preload.isDone(), "the frames finish the preload");
        // For an effect that exists nowhere, both preload paths give null rather than throwing.
        assertNull(preload.join());
        assertNull(FXHelper.preloadNow(id));
    }

    @Test
    void aMountedPackIsEditedInPlace() throws IOException {
        var pack = pack("test_mounted");
        var kept = Identifier.fromNamespaceAndPath("test_mounted", "kept");
        var more = Identifier.fromNamespaceAndPath("test_mounted", "more");
        export(pack, "test_mounted", "kept", effect(named("kept")));
        mc.reloadResourcePacks().join();
        assertNotNull(FXHelper.getFX(kept));
        export(pack, "test_mounted", "more", effect(named("more")));
        // Once a pack is mounted, a new export is served at once, and `removeFx` takes an effect
        // out of play, with no reload in either case.
        assertEquals(FXPacks.Resolution.Status.LIVE, FXPacks.resolve(pack, more).status(), "served without a reload");
        assertEquals(List.of("more"), names(more));
        FXPacks.removeFx(pack, kept);
        assertNull(FXHelper.getFX(kept), "a removed effect no longer plays");
        assertEquals(List.of(more), FXPacks.listFx(pack));
    }

    @Test
    void aLibraryMaterialDrawingWithAnotherIsPackedWithIt() throws IOException {
        var texture = Identifier.fromNamespaceAndPath("photon", "textures/particle/ring.png");
        var inner = new TextureMaterial(texture);
        var outer = new UIResourceMaterial(new FilePath(material("inner")));
        for (var e : List.<Pair<String, IMaterial>>of(Pair.of("inner", inner), Pair.of("outer", outer))) {
            var tag = new CompoundTag();
            // Each library file stores the serialized material under a "data" key and is written
            // as uncompressed NBT.
            tag.put("data", MaterialResource.INSTANCE.serializeResource(e.right(), Platform.getFrozenRegistry()));
            material(e.left()).getParentFile().mkdirs();
            NbtIo.write(tag, material(e.left()).toPath());
        }
        var emitter = new ParticleEmitter();
        emitter.config.renderer.getMaterials().set(0, new MaterialSetting(new UIResourceMaterial(new FilePath(material("outer")))));
        var pack = pack("test_chain");
        // The count of 3 is the effect, the outer material and the inner material that the outer
        // one draws with.
        assertEquals(3, export(pack, "test_chain", "fx", effect(emitter)).fileCount(), "the effect and both materials");
        // The library copies are deleted before the reload, so only the pack can supply the
        // material chain.
        for (var name : List.of("inner", "outer")) Files.delete(material(name).toPath());
        mc.reloadResourcePacks().join();

        var fx = FXHelper.getFX(Identifier.fromNamespaceAndPath("test_chain", "fx"));
        var material = (UIResourceMaterial) ((ParticleEmitter) fx.getFxData().objects().getFirst()).config.renderer.getMaterials().getFirst().getMaterial();
        assertEquals(texture, ((TextureMaterial) material.getRawMaterial()).getTexture(), "the pack alone resolves the chain");
    }
}
