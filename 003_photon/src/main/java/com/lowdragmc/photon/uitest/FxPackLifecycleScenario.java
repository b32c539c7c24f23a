/*
 * Runs the fxpack lifecycle as one ordered chain of scenario steps, then a teardown, and checks
 * each stage against what is read back from disk and from the running game. Fixture helpers write
 * library materials, source fx files, pack exports and a converted project under the asset and
 * fxpack folders. Read helpers open the pack as a zip file system to inspect its entries and
 * material folder. Steps share state only through context keys ("cleanup", "reload", "first",
 * "second", "converted", "placing", "remount", "edges"), so their order matters: each reader must
 * run after the step that stored its key. deleteFixtures runs both before the first step and in
 * the teardown, so an aborted run leaves nothing that a later run would trip over.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.menu.MenuTab;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.fxpack.FXPackExporter;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.UIResourceMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXFileActions;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.FXProjectConverter;
import com.lowdragmc.photon.gui.editor.resource.MaterialResource;

import it.unimi.dsi.fastutil.Pair;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The fxpack lifecycle, end to end, against real resource reloads and through the editor's file menu.
 *
 * <p>One pack carries every effect of the scenario:</p>
 * <ul>
 *   <li><b>a</b> and <b>b</b>, each drawing with a library material of its own.</li>
 *   <li><b>main</b>, with instance <b>I</b> of base, which places leaf through its instance <b>K</b>,
 *   and instance <b>J</b> of a source that is nowhere.</li>
 *   <li><b>edges</b>, placing a cycle, a broken source, an old source and itself.</li>
 * </ul>
 */
@LDLRegisterClient(name = "fxpack_lifecycle", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class FxPackLifecycleScenario implements UIScenario {

    /**
     * Serves as the pack's file name, as the namespace of every exported effect id and as the
     * folder name under the source fx directory; for example id("a") is uitest_lifecycle:a and
     * pack() is uitest_lifecycle.fxpack.
     */
    private static final String PACK = "uitest_lifecycle";
    /**
     * Name-based UUIDs from uuid(), so I, J and K are identical on every run and can be compared
     * with the ids read back from the pack.
     */
    private static final UUID I = uuid("I");
    private static final UUID J = uuid("J");
    private static final UUID K = uuid("K");
    // the ids of the emitters inside base and leaf
    private static final UUID B_EMIT = uuid("base_emit");
    /**
     * These are set as the emitters' internal ids, so their placed copies can be found by
     * combining them with the ids of the instances they sit in, as the checks after the remount
     * do.
     */
    private static final UUID L_EMIT = uuid("leaf_emit");

    /**
     * The whole scenario may take 480000 ms, eight minutes; each reload step has its own 180 s
     * limit on top of this. A world is required because play() uses the player's level and
     * position.
     */
    @Override
    public void configure(ScenarioOptions options) {
        options.tags("photon", "fxpack").requiresWorld(true).scenarioTimeoutMs(480000L);
    }

    /**
     * Steps run in the order they are chained; several read context keys or disk state left by
     * earlier steps, so moving a step can break the ones after it.
     */
    @Override
    public void define(ScenarioBuilder s) {
        // fixtures of an interrupted run are deleted first; a pack still mounted needs a reload to go away
        s.step("clean up after an earlier run", ctx -> {
            // The reload future is stored only when one is started, so the wait below has to treat
            // a missing key as already done.
            deleteFixtures();
            if (FXPacks.isMounted(pack())) {
                ctx.put("cleanup", ctx.mc().reloadResourcePacks());
            }
        })
        .timeoutMs(180_000L)
        // waits for the reload overlay to be gone as well
        .waitUntil("nothing of an earlier run is mounted", ctx -> {
            // get returns null here when the cleanup step stored nothing.
            var cleanup = ctx.<CompletableFuture<Void>>get("cleanup");
            return (cleanup == null || cleanup.isDone()) && ctx.mc().gui.overlay() == null;
        })

        .step("write the library materials the effects reference", ctx -> {
            // The two effects get different textures, so the material that b alone uses can be
            // told apart and later counted as swept out of the pack.
            writeMaterial(ctx, "a", Photon.id("textures/particle/smoke.png"));
            writeMaterial(ctx, "b", Photon.id("textures/particle/circle.png"));
        })

        .step("export into a new pack", ctx -> {
            // The emitter name carries the version of the export, so checkEmitters can tell which
            // export the game actually loaded.
            export("a", "a_v1");
            // a pack the game has not mounted is written, but not playable yet
            var unmounted = FXPacks.resolve(pack(), id("a"));
            ctx.check("a pack the game has not mounted is not loadable yet",
                    unmounted.status() == FXPacks.Resolution.Status.NOT_MOUNTED, "NOT_MOUNTED", unmounted);
            // Looked up twice so the actual value is reported alongside the failed check.
            ctx.check("so playing it finds nothing", FXHelper.getFX(id("a")) == null, null, FXHelper.getFX(id("a")));
        })

        .step("reload the resources", ctx -> ctx.put("reload", ctx.mc().reloadResourcePacks())).timeoutMs(180_000L)
        .waitUntil("the reload finishes", ctx ->
                ctx.<CompletableFuture<Void>>get("reload").isDone() && ctx.mc().gui.overlay() == null)
        .frames(4)

        .step("the reload mounted the pack", ctx -> {
            // and the latest export of the effect plays from there
            checkLive(ctx, "a");
            // After a reload the game serves the first export, so exactly one emitter named a_v1
            // is expected.
            checkEmitters(ctx, "a", "a_v1");
            // The lock check runs only on Windows, where an open file cannot be replaced;
            // elsewhere an open file only goes stale.
            if (isWindows()) {
                // the next step relies on this lock
                ctx.check("the mounted pack is held open, from the reload that mounted it on",
                        FXPacks.isFileLocked(pack()), true, FXPacks.isFileLocked(pack()));
            }
        })

        .step("an in-place zip edit cannot commit into the mounted pack", ctx -> {
            if (!isWindows()) {
                ctx.log("not on Windows: an open file does not stop its replacement, it only goes stale");
                return;
            }
            // Snapshot of the stray files before the probe, so only the ones this failed commit
            // produced are deleted afterwards.
            var before = leftovers();
            IOException failure = null;
            // The zip file system writes the archive back when it is closed at the end of this
            // try; with the pack locked, the failure is expected from that close and is caught
            // below.
            try (var zip = FileSystems.newFileSystem(pack().toPath())) {
                Files.writeString(zip.getPath("probe.txt"), "probe");
            } catch (IOException e) {
                failure = e;
            }
            // A null failure means the probe did get written into the mounted pack.
            ctx.check("the commit fails", failure != null, "an IOException", failure);
            // removed, so a later run does not start from this run's leftovers
            var produced = new ArrayList<>(leftovers());
            // The set difference of the two listings gives only the files the failed commit left
            // behind.
            produced.removeAll(before);
            ctx.log("the failed commit left " + produced.stream().map(File::getName).toList());
            produced.forEach(File::delete);
        })

        .step("play it the way a command does", ctx -> ctx.put("first", play(ctx, "a"))).ticks(5)

        .step("export the effect again into the mounted pack", ctx -> {
            // Re-exported with a new emitter name into the pack that is currently mounted, with no
            // reload in between.
            export("a", "a_v2");
            // the mounted pack is updated in place, so playing it loads the new version
            checkLive(ctx, "a");
            checkEmitters(ctx, "a", "a_v2");
            // Any non-.fxpack file in the pack folder would mean the update went through a copy or
            // temp file that was not removed.
            ctx.check("no copy or temp file is left in the pack folder", leftovers().isEmpty(), List.of(), leftovers());
        })

        // the outdated effect at that block has to stop instead of playing on
        .step("playing it again at the same block replaces the outdated one", ctx -> {
            // Stored by the earlier play step; null here would mean that step did not run first.
            BlockEffectExecutor first = ctx.get("first");
            // play() targets the block five blocks ahead of the player, so this is the same block
            // only while the player has not moved or turned.
            var second = play(ctx, "a");
            ctx.put("second", second);
            // The runtime is checked for null first, so an executor that never started fails this
            // check instead of throwing.
            ctx.check("the outdated effect stopped",
                    first.getRuntime() != null && !first.getRuntime().isValid(), "stopped", first.getRuntime());
            var runtime = second.getRuntime();
            // The failure detail lists every object name in the runtime, or null when there is
            // none.
            ctx.check("the current one plays", runtime != null && runtime.findObject("a_v2") != null, "a_v2",
                    runtime == null ? null : runtime.objects.values().stream().map(IFXObject::getName).toList());
            // CACHE is keyed by block position; a position with no entry reads as an empty list.
            var playing = BlockEffectExecutor.CACHE.getOrDefault(second.pos, List.of());
            // Compared against a list holding only the second executor, so a leftover first effect
            // or any duplicate fails the check.
            ctx.check("it is the only effect there", playing.equals(List.of(second)), 1, playing.size());
        })

        .step("add a second effect to the mounted pack", ctx -> {
            // A new effect id in the same mounted pack, again updated without a reload.
            export("b", "b_v1");
            // the pack has grown and the mounted version has updated in place together with it
            checkLive(ctx, "b");
            checkEmitters(ctx, "b", "b_v1");
            // listAllFX must now include b, not only resolve it on demand.
            ctx.check("the listing of loadable effects has it", FXHelper.listAllFX().contains(id("b")),
                    id("b"), FXHelper.listAllFX());
            // and carries what the emitter now points at
            ctx.check("the pack carries both materials", packedMaterials().size() == 2, 2, packedMaterials());
        })

        // a pack of the same file name in a subfolder must not pass for the mounted one
        .step("a pack of the same name in a subfolder is told apart from the mounted one", ctx -> {
            // Same file name as the mounted pack but one folder deeper, so any comparison by file
            // name alone would mistake it for the mounted one.
            var nested = new File(FXPacks.getFxPacksDir(), "uitest_sub/" + PACK + ".fxpack");
            try {
                // Its emitter is named a_nested, so if the game loaded a from this file, the later
                // emitter check would see a_nested instead of a_v2.
                export(nested, "a", "a_nested");
                ctx.check("a reload would not mount it", !FXPacks.isLoadable(nested),
                        false, FXPacks.isLoadable(nested));
                ctx.check("it is not mounted", !FXPacks.isMounted(nested),
                        false, FXPacks.isMounted(nested));
                // Even though a is live in the mounted pack under the same id, resolving through
                // this file must not report LIVE.
                var deceived = FXPacks.resolve(nested, id("a"));
                ctx.check("the fx it holds is not reported as played from it",
                        deceived.status() != FXPacks.Resolution.Status.LIVE, "not LIVE", deceived);
                // the mounted pack still serves its own a
                checkEmitters(ctx, "a", "a_v2");
            } finally {
                // The file is deleted before its folder, since deleting a directory only succeeds
                // once it is empty.
                deleteQuietly(nested);
                deleteQuietly(nested.getParentFile());
            }
        })

        .step("convert the second effect into a project", ctx -> {
            // The conversion reads b out of the pack and saves it as a project file at project().
            FXProjectConverter.Result result;
            try {
                result = FXProjectConverter.convertPacked(pack(), id("b"), project());
            } catch (Exception e) {
                // rethrown so the cause shows in this step
                throw new IllegalStateException("the conversion failed", e);
            }
            // An empty warning list means every reference b holds was resolved during conversion.
            ctx.check("every reference resolved", result.warnings().isEmpty(), List.of(), result.warnings());
            ctx.check("the project was saved", project().isFile(), project(), project().exists());
            // Checks the project as it was returned; the same check is repeated later on the copy
            // read back from disk.
            checkLocalMaterial(ctx, result.project());
            // Kept for the editor step that opens this project without converting it again.
            ctx.put("converted", result.project());
        })

        .step("remove the second effect from the pack", ctx -> {
            try {
                // Runs after the conversion, so the converted project must no longer depend on b's
                // entry in the pack.
                FXPacks.removeFx(pack(), id("b"));
            } catch (IOException e) {
                throw new IllegalStateException("removing it failed", e);
            }
            ctx.check("playing it finds nothing", FXHelper.getFX(id("b")) == null, null, FXHelper.getFX(id("b")));
            ctx.check("the listing of loadable effects dropped it", !FXHelper.listAllFX().contains(id("b")),
                    "no " + id("b"), FXHelper.listAllFX());
            // Only a is left in the pack at this point; edges and main are exported later.
            ctx.check("the pack lists only the first", listFx().equals(List.of(id("a"))), List.of(id("a")), listFx());
            // Only a's material should remain, since b's material had no other user in the pack.
            ctx.check("the material only it used was swept out", packedMaterials().size() == 1, 1, packedMaterials());
            // the remaining effect still plays
            checkEmitters(ctx, "a", "a_v2");
            ctx.check("no copy or temp file is left in the pack folder", leftovers().isEmpty(), List.of(), leftovers());
        })

        // the saved project, read back from disk
        .step("the converted project does not need the pack", ctx -> {
            try {
                // Loaded from the file after b has left the pack, so the project must stand on its
                // own copied material.
                checkLocalMaterial(ctx, (FXProject) FXProject.TYPE.loadProjectFromFile(project()));
            } catch (Exception e) {
                throw new IllegalStateException("the project does not load", e);
            }
        })

        // an effect whose instances place other effects has to carry those in the same pack,
        // and find them on a machine that has none of the sources
        .step("export an effect whose FX instances place others", ctx -> {
            // c and d use different textures, so the checks below can tell the overriding d apart
            // from the c the source authored.
            writeMaterial(ctx, "c", Photon.id("textures/particle/circle.png"));
            writeMaterial(ctx, "d", Photon.id("textures/particle/ring.png"));
            // Writes leaf and base as source fx files; they are deleted again before the remount.
            writeSources(ctx);
            // The export result is kept so the next step can inspect its warnings and file count.
            ctx.put("placing", exportPlacing(ctx));
        })

        .step("the pack carries what they place, each under its own id", ctx -> {
            // Its warnings and file count come from the main export alone, not from anything
            // written into the pack earlier.
            var result = ctx.<FXPackExporter.Result>get("placing");
            // Requires exactly one warning, and that it names the nowhere source; any extra
            // warning fails this check.
            ctx.check("only the source that is nowhere is warned about",
                    result.warnings().size() == 1 && result.warnings().get(0).contains(source("nowhere").toString()),
                    source("nowhere"), result.warnings());
            // Five files: main, base and leaf, plus the materials c and d.
            ctx.check("main, base, leaf and the materials c and d were written", result.fileCount() == 5, 5, result.fileCount());

            // Read straight out of the pack zip, not through the game's loaded copy.
            var main = readEntry(id("main"));
            ctx.require("main is in the pack", main != null);
            ctx.check("main saves its instances, not what they place", objectIds(main).equals(List.of(I, J)), List.of(I, J), objectIds(main));
            // The modifications recorded for instance I; the material change to d made in
            // exportPlacing should be the only one.
            var recordI = recordOf(main, I).modified();
            // The value is read only when there is exactly one modification; any other count
            // leaves null and fails the check below.
            var changedValue = recordI.size() == 1 ? recordI.get(0).change().value() : null;
            // The override must replace the whole material reference: its type is
            // ui_resource_material, and its data.resourcePath points into the pack's material
            // folder.
            ctx.check("base_emit's other material is one override, the whole reference, pointing into the pack",
                    changedValue instanceof CompoundTag reference
                            && "ui_resource_material".equals(reference.getStringOr("type", ""))
                            && isPacked(reference.getCompoundOrEmpty("data").getStringOr("resourcePath", "")),
                    "a packed ui_resource_material", recordI);
            // J's source cannot be found, yet its single duration modification has to survive the
            // export.
            ctx.check("the record of the instance whose source is nowhere is kept",
                    recordOf(main, J).modified().size() == 1, 1, recordOf(main, J));

            // base and leaf are looked up under their own source ids, not under main's id.
            var baseData = readEntry(source("base"));
            var leafData = readEntry(source("leaf"));
            ctx.check("base is packed under its own id", baseData != null, FXHelper.fileLocation(source("base")), null);
            ctx.check("and leaf, which base places", leafData != null, FXHelper.fileLocation(source("leaf")), null);
            ctx.check("nothing is packed for the source that is nowhere", readEntry(source("nowhere")) == null, null, "an entry");
            // The checks above have already reported the failure; returning avoids a null access
            // in the checks below.
            if (baseData == null || leafData == null) return;

            // base's saved data must still name leaf as the thing it places, and nothing else.
            ctx.check("base still places leaf by instance",
                    InstanceBaker.directSources(baseData.getCompoundOrEmpty("fxData")).equals(Set.of(source("leaf"))),
                    source("leaf"), InstanceBaker.directSources(baseData.getCompoundOrEmpty("fxData")));

            // the materials the packed sources draw with are rewritten to point into the pack
            for (var e : Map.of("base", baseData, "leaf", leafData).entrySet()) {
                // Every resourcePath string at any depth of the packed entry; an entry with none
                // fails the check.
                var paths = strings(e.getValue(), "resourcePath");
                ctx.check(e.getKey() + "'s material points into the pack", !paths.isEmpty() && paths.stream().allMatch(FxPackLifecycleScenario::isPacked), "packed", paths);
            }
            // Three materials: a's, which the pack already held, plus c and d; b's material was
            // removed earlier.
            ctx.check("the pack carries c and d next to a's material", packedMaterials().size() == 3, 3, packedMaterials());
        })

        .step("take the sources and the materials away, as on a machine that only has the pack", ctx -> {
            // Only a's material file stays on disk, and main does not draw with it, so anything
            // that still resolves below must come from the pack.
            deleteSources();
            deleteQuietly(material("c"));
            deleteQuietly(material("d"));
            // Stored under its own key so that its wait does not reuse the finished earlier reload
            // future.
            ctx.put("remount", ctx.mc().reloadResourcePacks());
        }).timeoutMs(180_000L)
        .waitUntil("the reload finishes", ctx ->
                ctx.<CompletableFuture<Void>>get("remount").isDone() && ctx.mc().gui.overlay() == null)
        .frames(4)

        .step("the effect places them from the pack alone", ctx -> {
            // Resolved by their source ids, which now exist only as entries in the pack.
            for (var name : List.of("base", "leaf")) {
                var res = FXPacks.resolve(pack(), source(name));
                ctx.check(name + " loads from the pack", res.status() == FXPacks.Resolution.Status.LIVE, "LIVE", res);
            }
            // The require stops the step here if main does not load, so fx is not null below.
            var fx = FXHelper.getFX(id("main"));
            ctx.require("main loads", fx != null);

            // not only that it loads, but that its instances are placed
            var objects = new HashMap<UUID, IFXObject>();
            // Maps the objects by id so that placed copies can be found by their combined ids.
            fx.getFxData().objects().forEach(o -> objects.put(o.id(), o));
            // Yields null when the object is missing or is not an instance, and the check reports
            // that.
            var baseInstance = objects.get(I) instanceof FXInstanceObject ieo ? ieo.getPlacement() : null;
            ctx.check("its instance of base is placed",
                    baseInstance != null && baseInstance.status() == InstanceBaker.Status.PLACED,
                    InstanceBaker.Status.PLACED, baseInstance == null ? null : baseInstance.status());

            // a placed object's id is its own id xor-ed with the ids of the instances it sits in
            checkTexture(ctx, "base_emit draws with the overriding d", objects.get(InstanceIds.xor(I, B_EMIT)), Photon.id("textures/particle/ring.png"));
            checkTexture(ctx, "leaf_emit, placed inside base, draws with c", objects.get(InstanceIds.xor(InstanceIds.xor(I, K), L_EMIT)), Photon.id("textures/particle/circle.png"));

            // J's source is not in the pack and not on disk, so its placement should be MISSING
            // rather than absent.
            var missing = objects.get(J) instanceof FXInstanceObject ieo ? ieo.getPlacement() : null;
            ctx.check("the instance whose source is nowhere is missing",
                    missing != null && missing.status() == InstanceBaker.Status.MISSING,
                    InstanceBaker.Status.MISSING, missing == null ? null : missing.status());
        })

        .step("export an effect placing a cycle, a broken source, an old one and itself", ctx -> {
            // Writes the cycle, the broken file and the versionless source into the source folder;
            // the earlier sources are already gone.
            writeEdgeSources(ctx);
            // an earlier edges without instances, for the second export to place
            exportEdges(false);
            // This second result is the one the next step inspects; the first export's result is
            // dropped.
            ctx.put("edges", exportEdges(true));
        })

        .step("each is packed as far as it can be", ctx -> {
            // Result of the export that places the four edge cases.
            var result = ctx.<FXPackExporter.Result>get("edges");

            // cyc_b is contained due to cyc_a, and cyc_a again due to cyc_b
            ctx.check("both sides of the cycle are packed, once",
                    readEntry(source("cyc_a")) != null && readEntry(source("cyc_b")) != null, "cyc_a and cyc_b", listFx());

            // anyMatch is used here because the other cases may add warnings of their own.
            ctx.check("the broken source is warned about",
                    result.warnings().stream().anyMatch(w -> w.contains(source("broken").toString())),
                    source("broken"), result.warnings());
            // A source that does not parse must leave no entry behind.
            ctx.check("and not packed", readEntry(source("broken")) == null, null, "an entry");

            // The old source was written without a version key, and its entry must stay that way.
            var old = readEntry(source("old"));
            ctx.check("the old source is packed as it was, without a version",
                    old != null && !old.contains("version"), "no version", old == null ? null : old.keySet());

            // E4 exists only in the second export, so finding it shows that the packed edges entry
            // was not overwritten by the older edges that E4 places.
            var edges = readEntry(id("edges"));
            ctx.check("the effect is the one just exported, not an older one of itself it places",
                    edges != null && objectIds(edges).contains(uuid("E4")), uuid("E4"), edges == null ? null : objectIds(edges));
        })

        .openModularUI("photon editor", ctx ->
                new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false)
                        .shouldCloseOnKeyInventory(false))
        .awaitScreen(ModularUIScreen.class)
        .awaitModularUI()
        .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())

        .step("with no project the file menu still converts and manages packs", ctx -> {
            // Every editor step looks the editor up again through the query instead of keeping a
            // reference.
            FXEditor editor = editor(ctx);
            // the editor may open with a project loaded
            if (editor.getCurrentProject() != null) editor.closeCurrentProject(false, null);

            // Built from the same reflected builder the real menu uses; see fileMenuBuilder.
            var menu = fileMenu(editor);
            // Entries are matched by translation key, so the checks do not depend on the language
            // in use.
            ctx.check("converting is offered", isEnabled(find(menu, "photon.convert_fx")), true, describe(menu));
            ctx.check("managing packs is offered", isEnabled(find(menu, "photon.manage_fxpack")), true, describe(menu));

            // find looks only at direct children, so the export entries are searched in this
            // submenu.
            var export = find(menu, "ldlib.gui.editor.menu.export");
            // Each entry must exist and be disabled; isEnabled alone would also be false for an
            // entry that is missing.
            ctx.check("exporting shows, disabled", export != null && !isEnabled(find(export, "photon.export_fx"))
                            && find(export, "photon.export_fx") != null && !isEnabled(find(export, "photon.export_fxpack")) && find(export, "photon.export_fxpack") != null,
                    "two disabled entries", describe(menu));
        })

        // loading the converted project must not mark it modified
        .step("the converted project opens with nothing to save", ctx -> {
            // Opens the project that the conversion returned, together with the file it was saved
            // to.
            FXEditor editor = editor(ctx);
            editor.loadProject(ctx.get("converted"), project());
            // Compares File objects, so the path recorded by the editor must match project() as
            // constructed.
            ctx.check("it is the open project", project().equals(editor.getCurrentProjectFile()),
                    project(), editor.getCurrentProjectFile());
            ctx.check("it reads as unmodified", !editor.isCurrentProjectDirty(),
                    false, editor.isCurrentProjectDirty());
            // Closed so the next step starts with no project open.
            editor.closeCurrentProject(false, null);
        })

        .step("an open project enables exporting", ctx -> {
            // Opens a fresh empty project with no file behind it.
            FXEditor editor = editor(ctx);
            // A null file is passed because the project has never been saved.
            editor.loadProject(FXProject.TYPE.newEmptyProject(), null);
            var export = find(fileMenu(editor), "ldlib.gui.editor.menu.export");
            ctx.check("both exports are enabled", export != null
                            && isEnabled(find(export, "photon.export_fx"))
                            && isEnabled(find(export, "photon.export_fxpack")),
                    "enabled", export == null ? null : describe(export));
            // Closed again so the pack manager opens over an editor with no project.
            editor.closeCurrentProject(false, null);
        })

        .step("open the pack manager on the pack", ctx -> showFxPackContents(editor(ctx), pack())).frames(4)
        .step("it lists the effect left in the pack", ctx -> {
            // the pack's contents were checked above; here only the rows the dialog shows
            var rows = ctx.query().type(Label.class).withText(id("a").toString()).list();
            // Exactly one label with a's id text: b was removed, and main and edges carry other
            // ids.
            ctx.check("the effect has a row", rows.size() == 1, 1, rows.size());
            // the notice is looked up through its translation key
            var notMounted = Component.translatable("photon.manage_fxpack.not_mounted").getString();
            // A mounted pack must not show the not-mounted notice; the notice's text comes from
            // the current language.
            ctx.check("a mounted pack offers no reload",
                    ctx.query().type(Label.class).withText(notMounted).list().isEmpty(), "no reload notice", notMounted);
            // Saves an image of the dialog for inspection; no check depends on it.
            ctx.screenshot("pack_manager");
        })

        .frames(2)
        .step("close the pack manager", ctx ->
                ctx.query().type(Dialog.class).list().forEach(d -> d.as(Dialog.class).close()))
        .step("open the file menu", ctx -> {
            // Each step looks the editor up again rather than keeping one from an earlier step.
            FXEditor editor = editor(ctx);
            // Uses the builder from the reflected createMenu, so the screenshot shows the same
            // tree the checks above inspected.
            editor.openMenu(4, 15, fileMenuBuilder(editor));
        }).frames(4)
        .step("show the file menu", ctx -> ctx.screenshot("file_menu"));

        // Runs even if a step failed, so either executor key may be missing; get then returns null
        // and that executor is skipped.
        s.teardown("stop the effects and delete the fixtures", ctx -> {
            for (var key : List.of("first", "second")) {
                BlockEffectExecutor executor = ctx.get(key);
                if (executor != null && executor.getRuntime() != null) {
                    // Stops any runtime still playing before its pack file is deleted.
                    executor.getRuntime().destroy(true);
                }
            }
            // Same cleanup as the first step, so the next run starts without this run's files.
            deleteFixtures();
        });
    }

    /**
     * Plays an effect at a block, as a command would, and returns the started executor so later
     * steps can read its runtime.
     */
    private static BlockEffectExecutor play(TestContext ctx, String name) {
        var fx = FXHelper.getFX(id(name));
        // Fails the step when the id cannot be resolved, before any executor is made.
        ctx.require(name + " loads", fx != null);
        var player = ctx.requirePlayer();
        // The target is five blocks ahead of the player in the direction they face, at the
        // player's block height.
        var executor = new BlockEffectExecutor(fx, player.level(),
                player.blockPosition().relative(player.getDirection(), 5));
        executor.start();
        return executor;
    }

    // ------------------------------------------------------------------
    // fixtures
    // ------------------------------------------------------------------

    private static File pack() {
        // The pack lives directly in the fxpacks folder; leftovers() scans that same folder.
        return new File(FXPacks.getFxPacksDir(), PACK + ".fxpack");
    }

    private static Identifier id(String name) {
        // Every exported effect gets the pack's own name as its namespace.
        return Identifier.fromNamespaceAndPath(PACK, name);
    }

    private static File material(String name) {
        // Library material files live under the global resources folder, and their extension comes
        // from the material resource type.
        return new File(LDLib2.getAssetsDir(), "ldlib2/resources/global/uitest_fxpack_" + name + MaterialResource.INSTANCE.getFileExtension());
    }

    private static Identifier source(String name) {
        // Source ids are in the photon namespace, under a path that starts with the pack name;
        // FXHelper.fileLocation turns them into the entry path used inside the pack.
        return Photon.id(PACK + "/" + name);
    }

    private static File sources() {
        // The folder where writeSource and writeEdgeSources put the source fx files, one file per
        // name.
        return new File(LDLib2.getAssetsDir(), "photon/fx/" + PACK);
    }

    private static UUID uuid(String name) {
        // nameUUIDFromBytes derives the same UUID from the same text on every run; the prefix
        // keeps these ids apart from other names.
        return UUID.nameUUIDFromBytes(("fxpack_lifecycle/" + name).getBytes());
    }

    private static File project() {
        // The converted project is saved here, next to projectResources(), which is where its
        // copied material is expected.
        return new File(LDLib2.getAssetsDir(), "uitest_fxpack_b" + FXProject.TYPE.getSuffix());
    }

    private static File projectResources() {
        // checkLocalMaterial requires the converted material to sit directly in this folder.
        return new File(LDLib2.getAssetsDir(), "uitest_fxpack_b_resources");
    }

    private static boolean isWindows() {
        // Decides whether the file lock checks run at all.
        return Util.getPlatform() == Util.OS.WINDOWS;
    }

    private static void writeMaterial(TestContext ctx, String name, Identifier texture) {
        // The material is serialized by the material resource type and wrapped with that type's
        // name under "type", the data under "data".
        Tag serialized = MaterialResource.INSTANCE.serializeResource(new TextureMaterial(texture),
                Platform.getFrozenRegistry());
        var tag = new CompoundTag();
        tag.put("data", serialized);
        tag.putString("type", MaterialResource.INSTANCE.getName());
        try {
            Files.createDirectories(material(name).getParentFile().toPath());
            // Written as uncompressed NBT, unlike the source fx files, which are written
            // compressed.
            NbtIo.write(tag, material(name).toPath());
        } catch (IOException e) {
            // A false requirement fails the step, with the IO error included in the message.
            ctx.require("the material fixture is written: " + e, false);
        }
    }

    private static void export(String name, String emitterName) {
        // Exports into the pack in the fxpacks folder, the one the game mounts.
        export(pack(), name, emitterName);
    }

    private static void export(File packFile, String name, String emitterName) {
        // A fresh effect whose only object is one emitter named after the export, drawing with
        // that effect's own library material.
        var fx = new FX();
        fx.getFxData().objects().add(emitter(emitterName, material(name)));
        try {
            // Written under PACK as the namespace and name as the path, giving the id that
            // id(name) builds.
            FXPackExporter.exportInto(packFile, PACK, name, fx, Platform.getFrozenRegistry());
        } catch (IOException e) {
            // Rethrown unchecked so the failure ends the calling step with its cause.
            throw new IllegalStateException("exporting " + name + " failed", e);
        }
    }

    private static ParticleEmitter emitter(String name, File material) {
        // The emitter carries the given name so checks can tell exports apart by name.
        var emitter = new ParticleEmitter();
        emitter.setName(name);
        emitter.config.setLooping(true);
        drawWith(emitter, material);
        return emitter;
    }

    /// the emitter draws with the given library material only
    private static void drawWith(ParticleEmitter emitter, File material) {
        // The list is cleared before adding, so the emitter ends up with exactly one material at
        // index 0, which checkTexture and checkLocalMaterial read.
        var materials = emitter.config.renderer.getMaterials();
        materials.clear();
        materials.add(new MaterialSetting(new UIResourceMaterial(new FilePath(material))));
    }

    private static <T extends IFXObject> T withId(T object, UUID id) {
        // Returns the same object so the id can be set inline where the object is built.
        object.transform()._setInternalID(id);
        return object;
    }

    /// leaf draws with c; base draws with c as well and places leaf through its instance K.
    private static void writeSources(TestContext ctx) {
        // leaf is written before base, which places it through K.
        try {
            writeSource("leaf", List.of(withId(emitter("leaf_emit", material("c")), L_EMIT)));

            // K is the instance inside base that places leaf; its id appears in leaf_emit's
            // combined id.
            var placingLeaf = withId(new FXInstanceObject(source("leaf")), K);
            placingLeaf.setName("K");

            // base holds its own emitter and the instance K that places leaf.
            writeSource("base", List.of(withId(emitter("base_emit", material("c")), B_EMIT), placingLeaf));
        } catch (IOException e) {
            // Fails the step instead of throwing, with the IO error included in the message.
            ctx.require("the sources are written: " + e, false);
        }
    }

    private static void writeSource(String name, List<IFXObject> objects) throws IOException {
        // Serializes the given objects as an fx and writes it compressed to sources()/name.fx.
        var fx = new FX();
        fx.getFxData().objects().addAll(objects);
        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
        // stamped with the project version
        tag.putInt("version", FXProject.VERSION);
        var file = new File(sources(), name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        // Parent folders are created first, since the source folder is deleted between runs.
        NbtIo.writeCompressed(tag, file.toPath());
    }

    /// main places base through I, and a source that is nowhere through J, which carries an override.
    /// It goes through an NBT round trip so that the objects base places are there,
    /// and base_emit is then made to draw with d.
    private static FXPackExporter.Result exportPlacing(TestContext ctx) {
        // Builds main from two instances, round-trips it so base's objects appear, then exports
        // that copy as main.
        var provider = Platform.getFrozenRegistry();
        var placing = new FX();

        var base = withId(new FXInstanceObject(source("base")), I);
        base.setName("I");

        // J places a source that has no file anywhere.
        var nowhere = withId(new FXInstanceObject(source("nowhere")), J);
        nowhere.setName("J");
        // J carries one override, keyed by B_EMIT, that sets config.duration to 5; the checks
        // expect this record to be kept although J's source cannot be found.
        nowhere.setOverrides(new InstanceRecord(
                List.of(new InstanceRecord.Modification(B_EMIT,
                        NbtPatch.Change.set(List.of("config", "duration"), IntTag.valueOf(5)))),
                List.of(), List.of()).write());

        // Only the two instances are added; what they place appears only after the round trip
        // below.
        placing.getFxData().objects().addAll(List.of(base, nowhere));

        var authored = new FX();
        // authored is what gets exported; placing itself is not used after this.
        authored.deserializeNBT(provider, placing.serializeNBT(provider));

        // Finds base_emit's placed copy by its combined id xor(I, B_EMIT).
        var emit = authored.getFxData().objects().stream()
                .filter(o -> o.id().equals(InstanceIds.xor(I, B_EMIT)))
                .findFirst().orElse(null);
        // Checked before the cast so a missing copy fails the step with a message instead of a
        // ClassCastException.
        ctx.require("base_emit is placed", emit instanceof ParticleEmitter);
        // Switching it from c to d is the edit that the export must record as I's single material
        // override.
        drawWith((ParticleEmitter) emit, material("d"));

        try {
            // The result's warnings and file count are checked in the next step.
            return FXPackExporter.exportInto(pack(), PACK, "main", authored, provider);
        } catch (IOException e) {
            throw new IllegalStateException("exporting main failed", e);
        }
    }

    /**
     * Writes the edge-case sources: a two-way cycle, a file that is not an fx, and an fx saved
     * without a version.
     */
    private static void writeEdgeSources(TestContext ctx) {
        try {
            // a cycle: cyc_a places cyc_b and cyc_b places cyc_a
            var refAtoB = withId(new FXInstanceObject(source("cyc_b")), uuid("toB"));
            writeSource("cyc_a", List.of(refAtoB));
            var refBtoA = withId(new FXInstanceObject(source("cyc_a")), uuid("toA"));
            writeSource("cyc_b", List.of(refBtoA));

            // a broken source: a file that is not an fx
            Files.createDirectories(sources().toPath());
            // Plain text saved with the fx extension, so reading it as an fx fails.
            Files.writeString(new File(sources(), "broken.fx").toPath(), "not an fx");

            // an old source, saved without a version
            var old = new FX();
            // Serialized directly, without writeSource, so the file carries no version key.
            old.getFxData().objects().add(withId(emitter("old_emit", material("c")), uuid("old_emit")));
            NbtIo.writeCompressed(old.serializeNBT(Platform.getFrozenRegistry()), new File(sources(), "old.fx").toPath());
        } catch (IOException e) {
            ctx.require("the sources are written: " + e, false);
        }
    }

    /// with placing, edges also places the cycle, the broken source, the old source and itself (E4)
    private static FXPackExporter.Result exportEdges(boolean placing) {
        // Builds edges with one emitter drawing with a's material; with placing, it also gets the
        // instances E1 to E4.
        var fx = new FX();
        fx.getFxData().objects().add(emitter("edges_emit", material("a")));
        // The first call, without placing, puts an edges entry in the pack that the second call's
        // E4 then refers to.
        if (placing) {
            fx.getFxData().objects().addAll(List.of(
                    withId(new FXInstanceObject(source("cyc_a")), uuid("E1")),
                    withId(new FXInstanceObject(source("broken")), uuid("E2")),
                    withId(new FXInstanceObject(source("old")), uuid("E3")),
                    withId(new FXInstanceObject(id("edges")), uuid("E4"))
            ));
        }
        try {
            // Each call overwrites the edges entry in the pack.
            return FXPackExporter.exportInto(pack(), PACK, "edges", fx, Platform.getFrozenRegistry());
        } catch (IOException e) {
            throw new IllegalStateException("exporting edges failed", e);
        }
    }

    /**
     * Reads one effect's entry out of the pack zip, or returns null when the pack has no such
     * entry.
     */
    @Nullable
    private static CompoundTag readEntry(Identifier fx) {
        try (var zip = FileSystems.newFileSystem(pack().toPath())) {
            // The path inside the zip comes from the effect's file location.
            var entry = FXPacks.entryPath(zip, FXHelper.fileLocation(fx));
            if (!Files.isRegularFile(entry)) return null;
            try (var in = Files.newInputStream(entry)) {
                // Entries are read as compressed NBT with no size limit.
                return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            }
        } catch (IOException e) {
            // IO errors are rethrown unchecked, so they end the step that called this helper.
            throw new IllegalStateException(e);
        }
    }

    private static List<UUID> objectIds(CompoundTag fxRoot) {
        // Ids of the top-level objects under fxData, in the order they are stored.
        return InstanceTags.objects(fxRoot.getCompoundOrEmpty("fxData")).stream().map(InstanceTags::id).toList();
    }

    private static InstanceRecord recordOf(CompoundTag fxRoot, UUID instance) {
        // Returns the overrides of the first object whose id matches.
        for (var object : InstanceTags.objects(fxRoot.getCompoundOrEmpty("fxData"))) {
            if (instance.equals(InstanceTags.id(object))) {
                return InstanceRecord.read(InstanceTags.data(object).getCompoundOrEmpty("overrides"));
            }
        }
        // An instance that is not found gives the empty record, so checks on its modifications
        // fail instead of throwing.
        return InstanceRecord.EMPTY;
    }

    private static boolean isPacked(String libraryPath) {
        // Matches the string form of a library path that points into the pack's material folder.
        return libraryPath.startsWith("file(assets/photon_fx/material/");
    }

    /// every string stored under the given key, at any depth
    private static List<String> strings(Tag tag, String key) {
        // Collects every string value stored under the key, at any depth of the tag.
        var out = new ArrayList<String>();
        if (tag instanceof CompoundTag compound) {
            for (var k : compound.keySet()) {
                // A key that matches but holds a non-string value is searched further instead, as
                // any other child is.
                if (k.equals(key) && compound.get(k) instanceof StringTag s) {
                    out.add(s.value());
                } else {
                    out.addAll(strings(compound.get(k), key));
                }
            }
        } else if (tag instanceof ListTag list) {
            // Lists are searched element by element, so keys inside lists of compounds are found
            // too.
            list.forEach(child -> out.addAll(strings(child, key)));
        }
        return out;
    }

    private static void checkTexture(TestContext ctx, String what, @Nullable IFXObject object, Identifier texture) {
        // Reads the first material of an emitter; any other object, or null, leaves the material
        // null and fails the check.
        IMaterial material = object instanceof ParticleEmitter emitter ? emitter.config.renderer.getMaterials().get(0).getMaterial() : null;
        var reference = material instanceof UIResourceMaterial r ? r : null;
        // the reference has to point into the pack, not only resolve to the right texture
        boolean fromPack = reference != null && reference.getResourcePath() instanceof FilePath path
                && path.location != null && "photon_fx".equals(path.location.getNamespace());
        // The reference must point into the pack and also resolve to the expected texture; the
        // failure detail shows the path and what it resolved to.
        ctx.check(what + ", from the pack",
                fromPack && reference.getRawMaterial() instanceof TextureMaterial raw && texture.equals(raw.getTexture()),
                texture, reference == null ? material : reference.getResourcePath().getPathWithType() + " -> " + reference.getRawMaterial());
    }

    private static void deleteSources() {
        // Only the top level of the source folder is emptied; deleteQuietly ignores files it
        // cannot delete.
        var files = sources().listFiles();
        if (files != null) for (var file : files) deleteQuietly(file);
        // The folder itself goes last, and only once it is empty.
        deleteQuietly(sources());
    }

    private static void checkLive(TestContext ctx, String name) {
        // LIVE is the only status accepted as loaded from the pack.
        var res = FXPacks.resolve(pack(), id(name));
        ctx.check(name + " is loaded from the pack", res.status() == FXPacks.Resolution.Status.LIVE, "LIVE", res);
    }

    private static void checkEmitters(TestContext ctx, String name, String expected) {
        // Loads the effect the way the game would, by id.
        var fx = FXHelper.getFX(id(name));
        var names = fx == null ? null : fx.getFxData().objects().stream().map(IFXObject::getName).toList();
        // Passes only when there is exactly one object and it carries the expected name; a missing
        // effect gives null names and fails.
        ctx.check("playing " + name + " loads its latest export", List.of(expected).equals(names), List.of(expected), names);
    }

    /**
     * what the conversion produced as far as its material is concerned:
     * the project has its own copy of it,
     * and the reference points at that copy and at nothing else.
     */
    private static void checkLocalMaterial(TestContext ctx, FXProject project) {
        // The converted b must hold exactly one object, its emitter.
        var emitters = project.getFx().getFxData().objects();
        ctx.require("the project holds the emitter", emitters.size() == 1 && emitters.get(0) instanceof ParticleEmitter);
        var setting = ((ParticleEmitter) emitters.get(0)).config.renderer.getMaterials().get(0);
        ctx.require("its material is a library reference", setting.getMaterial() instanceof UIResourceMaterial);
        var reference = (UIResourceMaterial) setting.getMaterial();
        // Only a FilePath reference yields a file; any other kind of path gives null and fails the
        // check below.
        var file = reference.getResourcePath() instanceof FilePath path ? path.getFile() : null;
        // Parent folders are compared as normalized absolute paths, so relative and absolute forms
        // of the same folder match.
        ctx.check("the reference points at a copy next to the project",
                file != null && file.isFile() && file.getAbsoluteFile().getParentFile().toPath()
                        .normalize().equals(projectResources().getAbsoluteFile().toPath().normalize()),
                projectResources(), reference.getResourcePath().getPathWithType());
        // The copy must also load as a texture material, not only exist on disk.
        ctx.check("which resolves to the material", reference.getRawMaterial() instanceof TextureMaterial, "a TextureMaterial", reference.getRawMaterial());
    }

    private static List<Identifier> listFx() {
        try {
            // IO errors are rethrown unchecked so they end the calling step.
            return FXPacks.listFx(pack());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> packedMaterials() {
        // Lists the file names in the pack's material folder, sorted so messages are stable; if
        // that folder is missing, the error is rethrown unchecked.
        try (var zip = FileSystems.newFileSystem(pack().toPath());
             var stream = Files.list(zip.getPath("assets", "photon_fx", "material"))) {
            return stream.map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<File> leftovers() {
        // Every file in the fxpacks folder that is not a pack counts as a leftover; subfolders are
        // not looked into.
        var all = FXPacks.getFxPacksDir().listFiles(file -> file.isFile() && !file.getName().endsWith(".fxpack"));
        // listFiles returns null when the folder cannot be read, which is treated as no leftovers.
        return all == null ? List.of() : Arrays.stream(all).sorted(Comparator.comparing(File::getName)).toList();
    }

    private static void deleteQuietly(File file) {
        try {
            // Failures to delete are ignored; deleteFixtures is the cleanup that reports them.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------
    // the menu
    // ------------------------------------------------------------------

    private static FXEditor editor(TestContext ctx) {
        // one() is used because exactly one editor is expected on screen.
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /**
     * the file menu's tree as MenuTab builds it, through its private createMenu
     */
    private static TreeNode<Pair<IGuiTexture, Component>, Runnable> fileMenu(FXEditor editor) {
        // Builds the tree from the builder without opening any menu.
        return fileMenuBuilder(editor).build();
    }

    private static TreeBuilder.Menu fileMenuBuilder(FXEditor editor) {
        try {
            // createMenu is private to MenuTab, so it is found and opened up by reflection and
            // then called on the editor's file menu.
            Method createMenu = MenuTab.class.getDeclaredMethod("createMenu");
            createMenu.setAccessible(true);
            return (TreeBuilder.Menu) createMenu.invoke(editor.fileMenu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void showFxPackContents(FXEditor editor, File packFile) {
        try {
            // The pack manager dialog is opened through a private static method, which is why the
            // receiver passed is null.
            Method show = FXFileActions.class.getDeclaredMethod("showFxPackContents", Editor.class, File.class);
            show.setAccessible(true);
            show.invoke(null, editor, packFile);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private static TreeNode<Pair<IGuiTexture, Component>, Runnable> find(TreeNode<Pair<IGuiTexture, Component>, Runnable> menu, String key) {
        // Searches only the direct children and returns the first whose key matches.
        for (var child : menu.getChildren()) {
            if (key.equals(keyOf(child))) return child;
        }
        return null;
    }

    private static boolean isEnabled(@Nullable TreeNode<Pair<IGuiTexture, Component>, Runnable> leaf) {
        // Only a leaf whose action is neither null nor the DISABLED marker counts as enabled; a
        // submenu is never enabled.
        return leaf != null && leaf.isLeaf() && leaf.getContent() != null && leaf.getContent() != TreeBuilder.Menu.DISABLED;
    }

    /**
     * the translation key of a menu entry, or its text when it has none
     */
    private static String keyOf(TreeNode<Pair<IGuiTexture, Component>, Runnable> node) {
        // The entry's label is the right half of the node key.
        var component = node.getKey().right();
        // Falls back to the displayed text when the label has no translation key.
        return component.getContents() instanceof TranslatableContents translatable ? translatable.getKey() : component.getString();
    }

    private static List<String> describe(TreeNode<Pair<IGuiTexture, Component>, Runnable> menu) {
        // Renders each entry as its key, marks disabled leaves, and nests submenus in brackets,
        // for example "ldlib.gui.editor.menu.export [photon.export_fx (disabled),
        // photon.export_fxpack (disabled)]".
        return menu.getChildren().stream()
                .map(child -> keyOf(child) + (child.isLeaf() ? (isEnabled(child) ? "" : " (disabled)") : " " + describe(child)))
                .toList();
    }

    private static void deleteFixtures() {
        try {
            // Removes every file this scenario writes: the pack, materials a to d, the sources,
            // and the project with its resources folder.
            if (pack().exists()) {
                // the pack is released before deleting it, retried a few times in case its handle closes late
                var release = FXPacks.class.getDeclaredMethod("release", File.class);
                release.setAccessible(true);
                // Up to three attempts: for example, if attempts one and two fail, the code waits
                // 20 ms after each, and a third failure is rethrown.
                for (int attempt = 1; ; attempt++) {
                    release.invoke(null, pack());
                    try {
                        Files.delete(pack().toPath());
                        break;
                    } catch (IOException e) {
                        if (attempt == 3) throw e;
                        // 20_000_000 ns is 20 ms between attempts.
                        LockSupport.parkNanos(20_000_000L);
                    }
                }
            }
            // All four materials are deleted, including a and b from earlier steps.
            for (var name : List.of("a", "b", "c", "d")) {
                Files.deleteIfExists(material(name).toPath());
            }
            deleteSources();
            Files.deleteIfExists(project().toPath());
            var resources = projectResources().listFiles();
            // Files.delete throws if a file cannot go, so a stuck resource fails the cleanup
            // instead of being skipped.
            if (resources != null) for (var file : resources) Files.delete(file.toPath());
            Files.deleteIfExists(projectResources().toPath());
        } catch (ReflectiveOperationException | IOException e) {
            // Any failure is wrapped, so the calling step or teardown fails with the cause
            // attached.
            throw new IllegalStateException("could not delete the fixtures", e);
        }
    }
}
