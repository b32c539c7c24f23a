/*
 * Exercises Photon's effect editor end to end as a registered UI scenario. It writes several small
 * .fx effects to disk, opens the editor, and drives FX instances through placing, editing,
 * reverting, removing, disabling, saving and reopening, copying, replacing, rewriting sources
 * underneath them and refusing cycles. define queues steps and groups on a ScenarioBuilder; they
 * run in order against one editor and one TestContext, whose keys ("instance", "struct", "wrap"
 * and others) carry objects from the step that finds them to later checks. A placed object is
 * reached by combining its instance's id with the fixed id that named() stamps on the source
 * object, through InstanceIds.xor. writeFixtures must run first, because it picks the run folder
 * that fx() and fixtureDir() read; the teardown deletes the whole root folder and clears the
 * effect cache.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.configurator.ui.ArrayConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SearchComponentConfigurator;
import com.lowdragmc.lowdraglib2.editor.ClipboardManager;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.browser.AssetBrowser;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.ISceneObject;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXData;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.instance.InstanceDiffRules;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.fx.timeline.property.PositionPropertyType;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXFileActions;
import com.lowdragmc.photon.gui.editor.FXInstanceEditing;
import com.lowdragmc.photon.gui.editor.FXInstanceInspector;
import com.lowdragmc.photon.gui.editor.FXObjectClipboard;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.FXHierarchyView;
import com.lowdragmc.photon.gui.editor.view.FXObjectTreeNode;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;
import com.lowdragmc.photon.utils.ValueIONbt;

import it.unimi.dsi.fastutil.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/// Drives the effect editor the way an author would: `.fx` files are listed in the
/// asset browser and placed as instances by dragging or from menus, placed objects
/// are edited, reverted, removed and restored, the project is saved and reopened,
/// sources are rewritten on disk underneath it, and cycles are refused.
///
/// Every fixture is written into a folder unique to the run, under a folder the
/// teardown deletes.
///
/// Objects are written under fixed ids and looked up by the id their instance
/// derives from them.
@LDLRegisterClient(name = "fx_instance_editor", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class FxInstanceEditorScenario implements UIScenario {

    /**
     * Folder under photon/fx in the assets directory that holds every run's fixtures. The teardown
     * deletes this folder, not just the current run's subfolder, so fixtures left by earlier runs
     * go too.
     */
    private static final String ROOT = "uitest_instance_editor";
    /**
     * Shared, mutable state: it starts as ROOT and writeFixtures replaces it with ROOT plus a
     * per-run subfolder. fx() and fixtureDir() read it on every call, so any id or path built
     * before writeFixtures has run points at ROOT itself rather than at the run's files.
     */
    private static String dir = ROOT;

    /**
     * Name-based UUIDs are deterministic: the same name always yields the same UUID, in this run
     * and any other. That lets the fixture writers stamp an object with id("b_emit") and the
     * checks find it again as B_EMIT without passing anything between them. The prefix keeps these
     * ids apart from a UUID built from the bare name.
     */
    private static UUID id(String name) { return UUID.nameUUIDFromBytes(("fx_instance_editor/" + name).getBytes()); }

    /**
     * Source-side ids of base's four objects, equal to what named() gives them in writeBase. A
     * placed copy never carries these ids directly; it sits at InstanceIds.xor(instance id, source
     * id), which is why placedObject combines them.
     */
    private static final UUID B_EMIT = id("b_emit");
    private static final UUID B_LATE = id("b_late");
    private static final UUID B_GROUP = id("b_group");
    private static final UUID B_CHILD = id("b_child");

    /**
     * Builds the effect id for a fixture from the current run folder. For example, with dir
     * "uitest_instance_editor/zz", fx("base") is Photon.id("uitest_instance_editor/zz/base"). The
     * id is only right after writeFixtures has set dir.
     */
    private static Identifier fx(String name) { return Photon.id(dir + "/" + name); }
    /**
     * Folder that write and writeGhosted create and fill, and that the asset browser is pointed
     * at; entry() builds its lookup keys as name.fx inside it.
     */
    private static File fixtureDir() { return new File(LDLib2.getAssetsDir(), "photon/fx/" + dir); }

    /**
     * Sets both the display name and the transform's internal id from the same string, so an
     * object named "b_child" also carries id("b_child"). It returns the same object so
     * construction can be chained, as in named(new EmptyFXObject(), "Mine").
     */
    @SuppressWarnings("unchecked")
    private static <T extends IFXObject> T named(T object, String name) {
        object.setName(name);
        object.transform()._setInternalID(id(name));
        return object;
    }

    /**
     * Every fixture emitter gets a start lifetime of 20 and at most 8 particles; only the duration
     * varies. The scenario reads duration back to tell source values (40, later 300 or 25) from
     * overrides (77, 123, 55, 66).
     */
    private static ParticleEmitter emitter(String name, int duration) {
        var emitter = named(new ParticleEmitter(), name);
        emitter.config.setDuration(duration);
        emitter.config.setStartLifetime(NumberFunction.constant(20));
        emitter.config.setMaxParticles(8);
        return emitter;
    }

    /**
     * The groups depend on each other's results and must stay in this order. The base instance
     * placed by dragging is reused through "instance" up to the Replace group. The override of 55
     * set before saving is expected after the copy and after the source is rewritten. The source
     * durations written during the rewrite (300 and 25) are what Revert All expects later. Groups
     * from the struct refresh onward reopen a project of their own through openPlain.
     */
    @Override
    public void define(ScenarioBuilder s) {
        // ---- set the scene ------------------------------------------------------
        // `base` holds two particle emitters and a group with an emitter inside it.
        // `other` is a second effect to place, and it carries a control track whose
        // clip is longer than its emitter's duration.
        s.step("write the fixtures", FxInstanceEditorScenario::writeFixtures)
                .openModularUI("photon editor", player -> new ModularUI(UI.of(
                        EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false)
                        .shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("load a project with one object", FxInstanceEditorScenario::loadProject)
                .frames(10);

        // ---- the asset browser ----------------------------------------------------
        s.group("the asset browser lists .fx files",
                g -> {
                    // Points the browser at this run's folder. The check below then waits until it
                    // reports that folder as current and has built an entry for base.fx, because
                    // the listing appears on a later frame.
                    g.step("open the fixture folder", ctx -> browser(ctx).openDirectory(fixtureDir()));
                    g.waitUntil("the folder is shown", ctx ->
                            fixtureDir().equals(browser(ctx).getCurrentDirectory()) && entry(ctx, "base") != null);
                    // The browser's default filter must already let .fx files through, since no
                    // "show all files" switch is touched before this check.
                    g.step("base.fx shows without 'show all files'", ctx -> {
                        var entry = entry(ctx, "base");
                        ctx.check("there is an entry for base.fx", entry != null, "an entry", null);
                        if (entry != null) entry.setId("entry-base");
                    });
                    g.frames(2);
                    g.step("show the .fx icons", ctx -> ctx.screenshot("asset_browser_fx"));
                });

        // ---- place it by dragging from the browser --------------------------------
        // Dropped on empty space it is placed under the root.
        s.group("drag an .fx into the hierarchy",
                g -> {
                    // Drags from the centre of base.fx's entry to a spot near the bottom of the
                    // hierarchy, below every row. Both points are computed on the drag's first
                    // step, once the browser and hierarchy are laid out.
                    dragPoints(g, "base.fx onto the hierarchy",
                            ctx -> centreOf(entry(ctx, "base")),
                            FxInstanceEditorScenario::emptyHierarchySpot);
                    g.frames(4);
                    g.step("an instance was placed under the root", ctx -> {
                        ctx.log("after drop: runtime %s, history %s"
                                .formatted(System.identityHashCode(editor(ctx).runtime), describeHistory(ctx)));
                        // The drop gives the instance a fresh id, so it is found by name. It is
                        // stored as "instance" because placedObject, emitter and the later groups
                        // reach the placed objects through this object's id.
                        var instance = instanceNamed(ctx, "base");
                        ctx.require("an instance named base", instance != null);
                        ctx.put("instance", instance);
                        var editor = editor(ctx);
                        ctx.check("under the root",
                                instance.transform().parent() == editor.runtime.root.transform(),
                                "root", instance.transform().parent());
                        // Role INSTANCE marks the object that places a source; the four source
                        // objects it placed must each read as PLACED. Plain, loaded with the
                        // project, is neither.
                        ctx.check("it is an instance",
                                editor.instances.role(instance) == FXInstanceEditing.Role.INSTANCE,
                                FXInstanceEditing.Role.INSTANCE, editor.instances.role(instance));
                        // one id per object of the source, each derived the same way
                        var placed = List.of(B_EMIT, B_LATE, B_GROUP, B_CHILD).stream()
                                .map(source -> editor.runtime.objects.get(InstanceIds.xor(instance.id(), source)))
                                .toList();
                        ctx.check("it placed every object of the source under its derived id",
                                placed.stream().allMatch(o -> o != null && editor.instances.role(o) == FXInstanceEditing.Role.PLACED),
                                "4 placed", placed);
                        // Opens the instance's row and its children's rows, so that b_emit, b_late
                        // and b_group all have visible rows for the clicks and label lookups
                        // below.
                        expand(ctx, instance);
                    });
                    g.frames(2);

                    focusHierarchy(g);
                    // The label is looked up by its exact text inside the hierarchy. The colour
                    // compared, 0xFF8CB4FF, is the value this check labels as blue; any other
                    // colour, or a label that is not a TextElement, fails.
                    g.step("its rows are drawn in the instance color", ctx -> {
                        var label = rowLabel(ctx, "b_emit");
                        ctx.check("b_emit's row is blue",
                                label instanceof TextElement text && text.getTextStyle().textColor() == 0xFF8CB4FF,
                                0xFF8CB4FF, label);
                    });

                    // one edit, so one undo: the whole drop was a single history step
                    // and the whole drop comes off again
                    chord(g, GLFW.GLFW_KEY_Z);
                    // The runtime's identity hash and the object names are logged together with
                    // the history sizes, so a failure shows whether undo rebuilt the runtime or
                    // only removed the instance.
                    g.step("undo takes it away", ctx -> {
                        ctx.log("after undo: runtime %s, objects %s, history %s"
                                .formatted(System.identityHashCode(editor(ctx).runtime),
                                        editor(ctx).runtime.objects.values().stream().map(IFXObject::getName).toList(),
                                        describeHistory(ctx)));
                        ctx.check("no instance", instanceNamed(ctx, "base") == null, "none", "still there");
                    });
                    chord(g, GLFW.GLFW_KEY_Y);
                    // Compares with == against the object stored before the undo: redo must bring
                    // back that very instance, not an equal copy. Otherwise every later use of
                    // "instance" would point at an object no longer in the effect.
                    g.step("redo brings back the same one", ctx -> {
                        ctx.log("after redo: runtime %s, objects %s, history %s"
                                .formatted(System.identityHashCode(editor(ctx).runtime),
                                        editor(ctx).runtime.objects.values().stream().map(IFXObject::getName).toList(),
                                        describeHistory(ctx)));
                        // The instance's rows are opened again, because undo and redo can rebuild
                        // the hierarchy and collapse them.
                        ctx.check("the same instance", instanceNamed(ctx, "base") == ctx.get("instance"), "same", "other");
                        expand(ctx, (IFXObject) ctx.get("instance"));
                    });
                    g.frames(2);
                });

        // ---- the other way to place one: from the hierarchy's menu ----------------

        s.group("add one from the hierarchy's menu",
                g -> {
                    // Left click first to select Plain, then right click to open its context menu.
                    // The menu's Add FX Instance entry places the new instance beside whatever is
                    // selected.
                    clickRow(g, "Plain");
                    rightClickRow(g, "Plain");
                    g.frames(2);
                    clickMenu(g, "Add FX Instance...");
                    g.frames(2);
                    // The picker's value is set through its private onUpdate callback rather than
                    // by typing into its search field, with the same string form of the id that
                    // the field would hold. The Confirm button's centre is stored before the click
                    // steps, because clickOn reads its point from the context on the frame the
                    // hover runs.
                    g.step("the picker is open: choose the other effect", ctx -> {
                        var picker = ctx.query().type(SearchComponentConfigurator.class).list();
                        ctx.require("a picker", !picker.isEmpty());
                        // set the value through the picker's own update callback
                        @SuppressWarnings("unchecked")
                        var onUpdate = (Consumer<String>) ctx.getField(picker.getFirst().element(), "onUpdate");
                        onUpdate.accept(fx("other").toString());
                        // buttonWithText takes the last visible button showing "Confirm", which is
                        // expected to be the newest dialog's. It throws if there is none.
                        ctx.put("pickerConfirm", centreOf(buttonWithText(ctx, "Confirm")));
                    });
                    clickOn(g, "the picker's Confirm", 0, ctx -> (float[]) ctx.get("pickerConfirm"));
                    g.frames(2);
                    // added next to what was clicked, so next to `Plain`
                    g.step("an instance of it sits beside Plain", ctx -> {
                        // other contributes one object, o_emit, so a non-null entry at the derived
                        // id shows that the instance placed its source rather than staying empty.
                        var other = instanceNamed(ctx, "other");
                        ctx.require("an instance of other", other != null);
                        ctx.check("a sibling of Plain",
                                other.transform().parent() == plain(ctx).transform().parent(),
                                "the root", other.transform().parent());
                        ctx.check("it placed its object",
                                editor(ctx).runtime.objects.get(InstanceIds.xor(other.id(), id("o_emit"))) != null,
                                "o_emit", null);
                    });
                });

        // ---- an edit is a change, and a change can be reverted --------------------

        s.group("an edited value is marked and reverts from its row",
                g -> {
                    // Selecting b_emit shows its properties in the inspector, together with the
                    // header that marks it as placed by an instance.
                    clickRow(g, "b_emit");
                    g.frames(2);
                    g.step("the inspector says where it comes from", ctx ->
                            ctx.check("a 'from FX instance' header",
                                    !ctx.query().withId("photon_fx_instance_placed_header").list().isEmpty(),
                                    "a header", "none"));
                    // The field gets an id so that typeInto can address it by selector. It is the
                    // first text field inside the inspector's duration row.
                    g.step("find the duration field", ctx -> durationField(ctx).setId("duration-field"));
                    // The trailing newline commits the typed value. Without it the field would
                    // still be in edit mode and the duration unchanged.
                    g.typeInto("#duration-field", "77\n");
                    g.frames(4);
                    // Three views of the same override: the emitter's value, the inspector row's
                    // marker, and the instance tracker's per-object flag. All three must agree
                    // after one typed edit.
                    g.step("the value changed and its row is marked", ctx -> {
                        ctx.check("duration is 77", emitter(ctx).config.getDuration() == 77,
                                77, emitter(ctx).config.getDuration());
                        ctx.check("the row is marked overridden", durationRow(ctx).isOverridden(),
                                "marked", "not marked");
                        ctx.check("the object reads as overridden",
                                editor(ctx).instances.isOverridden(emitter(ctx)), "overridden", "not");
                    });
                    // scroll to the row first, so the menu below opens on screen
                    g.step("scroll the duration row into view",
                            ctx -> KilaUiTestKit.scrollIntoView(durationRow(ctx)));
                    g.frames(2);
                    // Right-clicks the row's label rather than the field, so the row's own context
                    // menu opens instead of the field's text handling.
                    rightClickOn(g, "the duration row", ctx -> centreOf(durationRow(ctx).label));
                    g.frames(2);
                    clickMenu(g, "Revert");
                    g.frames(4);
                    // undo and redo are pressed with the hierarchy in focus
                    focusHierarchy(g);
                    // 40 is the duration writeBase(40, 40) gave b_emit in the source, so Revert
                    // must restore exactly the source's value and clear the row marker.
                    g.step("revert put the source's value back", ctx -> {
                        ctx.check("duration is 40 again", emitter(ctx).config.getDuration() == 40,
                                40, emitter(ctx).config.getDuration());
                        ctx.check("the row is no longer marked", !durationRow(ctx).isOverridden(),
                                "not marked", "marked");
                    });
                    // Revert is its own history step: one undo restores the typed 77, and one redo
                    // removes it again, with the hierarchy focused so the shortcuts reach the
                    // effect.
                    chord(g, GLFW.GLFW_KEY_Z);
                    g.step("undo brings the edit back", ctx ->
                            ctx.check("77", emitter(ctx).config.getDuration() == 77, 77, emitter(ctx).config.getDuration()));
                    chord(g, GLFW.GLFW_KEY_Y);
                    g.step("redo reverts again", ctx ->
                            ctx.check("40", emitter(ctx).config.getDuration() == 40, 40, emitter(ctx).config.getDuration()));
                });

        // ---- the instance's own header ----------------------------------------------

        s.group("the instance's header names its source and holds its actions in a menu",
                g -> {
                    // Selecting the instance row shows the instance's own header in the inspector,
                    // which is found by its fixed id below.
                    clickRow(g, "base");
                    g.frames(2);
                    // The header must carry no Button anywhere among its descendants; its actions
                    // are reached only through its context menu. A right-click point is stored 12
                    // units in from the label's left edge at half its height; for example a label
                    // at (100, 200) that is 16 high gives (112, 208).
                    g.step("a header without buttons", ctx -> {
                        var header = ctx.query().withId("photon_fx_instance_header").list();
                        ctx.require("the instance header", !header.isEmpty());
                        var buttons = new ArrayList<String>();
                        collectButtons(header.getFirst().element(), buttons);
                        ctx.check("no buttons in it", buttons.isEmpty(), "none", buttons);
                        var label = ((Configurator) header.getFirst().as(Configurator.class)).label;
                        ctx.put("headerAt", new float[]{label.getPositionX() + 12, label.getPositionY() + label.getSizeHeight() / 2});
                    });
                    rightClickOn(g, "the instance header", ctx -> (float[]) ctx.get("headerAt"));
                    g.frames(2);
                    g.step("its menu holds the instance's actions", ctx -> {
                        // Each of the four entries must be a visible text element inside a Menu. A
                        // missing one is reported by name, and the remaining entries are still
                        // checked.
                        for (var entry : List.of("Open Source", "Overrides...", "Revert All", "Replace...")) {
                            ctx.check("'" + entry + "' is offered", menuEntry(ctx, entry) != null, entry, "missing");
                        }
                        ctx.screenshot("instance_header_menu");
                    });
                    clickMenu(g, "Overrides...");
                    g.frames(2);
                    // Overrides... must open a dialog. It is closed straight away so it does not
                    // cover the hierarchy for the next group.
                    g.step("which opens the overrides", ctx -> {
                        ctx.check("a dialog", !ctx.query().type(Dialog.class).list().isEmpty(), "a dialog", "none");
                        closeDialogs(ctx);
                    });
                    g.frames(2);
                });

        // ---- a placed object's values revert from its header ----------------------

        s.group("the placed object's header reverts it from its menu",
                g -> {
                    // The override is made directly on the placed emitter, and changed() tells the
                    // instance tracker to look again, so the object reads as overridden without
                    // going through the inspector.
                    g.step("override b_emit's duration", ctx -> {
                        emitter(ctx).config.setDuration(123);
                        editor(ctx).instances.changed();
                    });
                    clickRow(g, "b_emit");
                    g.frames(2);
                    // the header may sit below the fold of the inspector
                    g.step("scroll the header into view", ctx -> {
                        var header = ctx.query().withId("photon_fx_instance_placed_header").list();
                        ctx.require("the placed header", !header.isEmpty());
                        KilaUiTestKit.scrollIntoView(header.getFirst().as(Configurator.class));
                    });
                    g.frames(2);
                    g.step("find the header", ctx -> {
                        var header = ctx.query().withId("photon_fx_instance_placed_header").list();
                        var label = ((Configurator) header.getFirst().as(Configurator.class)).label;
                        ctx.put("placedHeaderAt", new float[]{label.getPositionX() + 12,
                                label.getPositionY() + label.getSizeHeight() / 2});
                    });
                    rightClickOn(g, "the placed header", ctx -> (float[]) ctx.get("placedHeaderAt"));
                    g.frames(2);
                    // Revert Object on the placed header clears every override on that object, so
                    // the duration goes from 123 back to the source's 40.
                    clickMenu(g, "Revert Object");
                    g.frames(4);
                    g.step("its value is the source's again", ctx ->
                            ctx.check("duration is 40", emitter(ctx).config.getDuration() == 40,
                                    40, emitter(ctx).config.getDuration()));
                    focusHierarchy(g);
                });

        // ---- a deletion is an override too, and it is shown and undone ------------

        s.group("removing a placed object is an override, and it comes back",
                g -> {
                    // Selecting first and then right-clicking opens the menu for b_late's row.
                    clickRow(g, "b_late");
                    rightClickRow(g, "b_late");
                    g.frames(2);
                    clickMenu(g, "Remove");
                    g.frames(4);
                    // The record lists the removed object by its source id (B_LATE), not by the
                    // placed, derived id. That is what lets the removal survive a change of the
                    // instance's id.
                    g.step("it is gone and recorded as removed", ctx -> {
                        ctx.check("b_late is gone", placedObject(ctx, B_LATE) == null, "gone", "there");
                        var record = editor(ctx).instances.recordOf(instance(ctx));
                        ctx.check("the record removes it",
                                record.removed().equals(List.of(B_LATE)), List.of(B_LATE), record.removed());
                    });

                    // the removal is listed in the overrides and restored from there
                    clickRow(g, "base");
                    rightClickRow(g, "base");
                    g.frames(2);
                    // Right-clicking the instance row gives a menu in which the instance actions
                    // sit under an FX Instance submenu, so two menu clicks are needed to reach
                    // Overrides...
                    clickMenu(g, "FX Instance");
                    g.frames(2);
                    clickMenu(g, "Overrides...");
                    g.frames(2);
                    g.step("the overrides list offers it back", ctx -> {
                        // Every descendant of each dialog's overlay must lie within the overlay's
                        // left and right edges, with half a unit of slack. A screenshot is taken
                        // for the record before the restore button is sought.
                        ctx.check("the list fits inside the dialog", overflowing(ctx).isEmpty(),
                                "nothing sticks out", overflowing(ctx));
                        ctx.screenshot("overrides_dialog");
                        // The button is looked up from the line "Removed: b_late", climbing
                        // outward until an ancestor holds a button. That finds the button closest
                        // to that line, rather than any other button in the dialog.
                        var restore = buttonInDialogNear(ctx, "Removed: b_late");
                        ctx.require("a restore button beside 'Removed: b_late'", restore != null);
                        ctx.put("restoreAt", centreOf(restore));
                    });
                    clickOn(g, "Restore beside b_late", 0, ctx -> (float[]) ctx.get("restoreAt"));
                    g.frames(4);
                    // Restoring must bring b_late back at the same derived id, with the record's
                    // removed list empty again; the dialog is then closed.
                    g.step("it is back, with its id", ctx -> {
                        ctx.check("b_late is back", placedObject(ctx, B_LATE) != null, "back", "gone");
                        ctx.check("nothing is recorded removed",
                                editor(ctx).instances.recordOf(instance(ctx)).removed().isEmpty(), "none",
                                editor(ctx).instances.recordOf(instance(ctx)).removed());
                        closeDialogs(ctx);
                    });
                    g.frames(2);
                });

        // ---- disabling a placed object is an override too -------------------------

        s.group("disabling a placed object, and reverting it",
                g -> {
                    // Disabling goes through b_child's own context menu, since b_child sits one
                    // level down inside b_group.
                    clickRow(g, "b_child");
                    rightClickRow(g, "b_child");
                    g.frames(2);
                    clickMenu(g, "Disable");
                    g.frames(4);
                    // The only recorded change is at path [_additional], which this check names as
                    // the saved on/off switch. A disable that also touched other values would show
                    // more than one change.
                    g.step("it is off and the record says so", ctx -> {
                        var child = placedObject(ctx, B_CHILD);
                        ctx.check("disabled", child != null && !child.isEnabled(), "disabled", child);
                        var changes = editor(ctx).instances.changesOf(child);
                        ctx.check("one change, the saved switch",
                                changes.size() == 1 && changes.getFirst().path()
                                        .equals(List.of("_additional")),
                                "[_additional]", changes);
                    });
                    rightClickRow(g, "b_child");
                    g.frames(2);
                    clickMenu(g, "Revert Object");
                    g.frames(4);
                    // Revert Object must both switch the object back on and leave it with no
                    // changes recorded.
                    g.step("it is on again and overrides nothing", ctx -> {
                        var child = placedObject(ctx, B_CHILD);
                        ctx.check("enabled", child != null && child.isEnabled(), "enabled", child);
                        ctx.check("no change left", editor(ctx).instances.changesOf(child).isEmpty(),
                                "none", editor(ctx).instances.changesOf(child));
                    });
                });

        // ---- hierarchy edits ------------------------------------------------------------

        // Dropping an object onto another puts the dragged object hanging inside it.
        // The source does not hang it anywhere, so it is an object this instance adds.
        s.group("objects can hang inside, the instance's own cannot move",
                g -> {
                    // The rows get ids so that the drag below can name them by selector; the drag
                    // is given by selector, not by points.
                    g.step("tag the rows", ctx -> {
                        rowLabel(ctx, "Plain").setId("row-plain");
                        rowLabel(ctx, "b_group").setId("row-group");
                    });
                    g.drag("#row-plain", "#row-group");
                    g.frames(4);
                    // Once Plain is dropped onto b_group, which the instance placed, it becomes an
                    // object the instance adds. The role reads ADDED and the row label gains a "+
                    // " prefix.
                    g.step("Plain hangs under b_group as an added object", ctx -> {
                        var plain = plain(ctx);
                        ctx.check("under b_group",
                                plain.transform().parent() == placedObject(ctx, B_GROUP).transform(),
                                "b_group", plain.transform().parent());
                        ctx.check("an added object",
                                editor(ctx).instances.role(plain) == FXInstanceEditing.Role.ADDED,
                                FXInstanceEditing.Role.ADDED, editor(ctx).instances.role(plain));
                        ctx.check("its row reads '+ Plain'", rowLabel(ctx, "+ Plain") != null, "+ Plain", null);
                    });
                    // a placed object stays where its source has it
                    g.step("tag the rows again", ctx -> {
                        // The reverse case: b_emit, which the instance placed, is dragged onto the
                        // other instance and must stay under base.
                        rowLabel(ctx, "b_emit").setId("row-emit");
                        rowLabel(ctx, "other").setId("row-other");
                    });
                    g.drag("#row-emit", "#row-other");
                    g.frames(4);
                    g.step("a placed object stays where its source has it", ctx ->
                            ctx.check("b_emit still under base",
                                    placedObject(ctx, B_EMIT).transform().parent() == instance(ctx).transform(),
                                    "base", placedObject(ctx, B_EMIT).transform().parent()));
                });

        // ---- save and reopen ------------------------------------------------------

        // The placed objects are not written with it: the file holds the instances'
        // records, and the placed objects are built again from the source.
        s.group("save and reopen",
                g -> {
                    // Duration 55 is the override every later group up to Revert All relies on.
                    // The activator track is bound to the derived id of base's b_child with a clip
                    // from 0 to 20, so saving has to keep a binding to an object that is not
                    // written itself.
                    g.step("edit a value again and bind a track to a placed object", ctx -> {
                        emitter(ctx).config.setDuration(55);
                        // bound to the object the instance places, by the placed id
                        var track = PhotonTrackTypes.ACTIVATOR.create()
                                .targetId(InstanceIds.xor(instance(ctx).id(), B_CHILD));
                        track.clips().add(new Clip(0, 20, 1));
                        editor(ctx).runtime.fxData.timeline().tracks().add(track);
                        editor(ctx).instances.changed();
                    });
                    // The raw NBT is read back from the file before the project is closed, so the
                    // next step can check what was written independently of the reload. Any
                    // failure in creating the file, saving or reloading is rethrown wrapped with a
                    // message.
                    g.step("save, close and open the file again", ctx -> {
                        var editor = editor(ctx);
                        try {
                            var file = Files.createTempFile("photon_fx_instance_editor", ".fxproj").toFile();
                            file.deleteOnExit();
                            ctx.put("file", file);
                            var project = (FXProject) editor.getCurrentProject();
                            FXProject.TYPE.saveProjectToFile(project, file);
                            ctx.put("saved", NbtIo.read(file.toPath()));
                            editor.closeCurrentProject(false, null);
                            editor.loadProject(FXProject.TYPE.loadProjectFromFile(file), file);
                        } catch (Exception e) {
                            throw new IllegalStateException("could not round-trip the project", e);
                        }
                    });
                    g.frames(4);
                    // The saved objects sit at data/fx/fxData. Only three are written: the two
                    // instances and Plain. The four objects base places and other's o_emit are
                    // absent and must be rebuilt from their sources on load.
                    g.step("the file holds records, not what the instances placed", ctx -> {
                        var saved = (CompoundTag) ctx.get("saved");
                        var fxData = saved.getCompoundOrEmpty("data").getCompoundOrEmpty("fx").getCompoundOrEmpty("fxData");
                        var objects = InstanceTags.objects(fxData);
                        // base, other and Plain - not one of what base's records place
                        var names = objects.stream().map(InstanceTags::name).toList();
                        ctx.check("base, other and Plain only",
                                names.size() == 3 && names.containsAll(List.of("base", "other", "Plain")),
                                    "[base, other, Plain]", names);
                        var base = objects.stream().filter(o -> "base".equals(InstanceTags.name(o))).findFirst().orElseThrow();
                        // the edit is in the record, and where `Plain` hangs
                        var record = InstanceRecord.read(InstanceTags.data(base).getCompoundOrEmpty("overrides"));
                        ctx.check("its record has the edit",
                                record.modified().size() == 1 && record.modified().getFirst().change().path()
                                        .equals(List.of("config", "duration")), "config/duration", record.modified());
                        ctx.check("and where Plain hangs",
                                record.added().equals(List.of(new InstanceRecord.Added(B_GROUP, id("Plain")))),
                                "(b_group, Plain)", record.added());
                        // and not a copy of base's timeline
                        ctx.check("and no timeline of the source",
                                !InstanceTags.data(base).contains("timeline"),
                                "none", InstanceTags.data(base).keySet());
                    });
                    // The reload built new objects, so the instance is looked up again and
                    // replaces "instance" in the context; placedObject and emitter below then use
                    // the reloaded one. A project must also not read as dirty just from being
                    // reopened.
                    g.step("the reopened project is the same and not modified", ctx -> {
                        var editor = editor(ctx);
                        var instance = instanceNamed(ctx, "base");
                        ctx.require("the instance", instance != null);
                        ctx.put("instance", instance);
                        ctx.check("the edit is there", emitter(ctx).config.getDuration() == 55,
                                55, emitter(ctx).config.getDuration());
                        ctx.check("Plain hangs under b_group again",
                                plain(ctx).transform().parent() == placedObject(ctx, B_GROUP).transform(),
                                "b_group", plain(ctx).transform().parent());
                        // the track bound to the placed object keeps its binding across the save
                        ctx.check("the track still binds the placed object",
                                editor.runtime.fxData.timeline().tracks().stream()
                                        .map(Track::targetId)
                                        .anyMatch(InstanceIds.xor(instance.id(), B_CHILD)::equals),
                                "bound", "lost");
                        ctx.check("the project is not modified", !editor.isCurrentProjectDirty(),
                                "clean", "dirty");
                        expand(ctx, instance);
                    });
                    g.frames(2);
                });

        // ---- copy and paste --------------------------------------------------------

        // The paste is a new instance with its own id, carrying the same overrides,
        // its added objects and the tracks bound to its placed objects.
        s.group("copy and paste an instance",
                g -> {
                    // Base is selected and copied with ctrl+C, then other is selected and ctrl+V
                    // is pressed; the paste lands relative to the selection.
                    clickRow(g, "base");
                    chord(g, GLFW.GLFW_KEY_C);
                    clickRow(g, "other");
                    chord(g, GLFW.GLFW_KEY_V);
                    g.frames(4);
                    g.step("the paste is another instance with the same overrides", ctx -> {
                        var editor = editor(ctx);
                        // The copy is the base instance that is not the stored one. Both are named
                        // base, so counting FXInstanceObjects with that name gives two.
                        var copies = editor.runtime.objects.values().stream()
                                .filter(o -> o instanceof FXInstanceObject && "base".equals(o.getName())).toList();
                        ctx.check("two instances of base", copies.size() == 2, 2, copies.size());
                        var copy = (FXInstanceObject) copies.stream().filter(o -> o != instance(ctx)).findFirst().orElse(null);
                        ctx.require("the copy", copy != null);
                        ctx.check("a new id", !copy.id().equals(instance(ctx).id()), "new", copy.id());
                        ctx.check("it is an instance",
                                editor.instances.role(copy) == FXInstanceEditing.Role.INSTANCE,
                                FXInstanceEditing.Role.INSTANCE, editor.instances.role(copy));
                        // its placed objects sit at the copy's ids, not the source's
                        var copyEmit = (ParticleEmitter) editor.runtime.objects.get(InstanceIds.xor(copy.id(), B_EMIT));
                        ctx.check("its placed objects follow its id", copyEmit != null, "copy^b_emit", null);
                        ctx.check("with the override", copyEmit != null && copyEmit.config.getDuration() == 55,
                                55, copyEmit == null ? null : copyEmit.config.getDuration());

                        // its added objects came with it - `Plain` now hangs inside the
                        // paste as well as inside the original
                        var added = editor.runtime.objects.values().stream()
                                .filter(o -> "Plain".equals(o.getName())).toList();
                        ctx.check("and its own copy of Plain hanging inside",
                                added.size() == 2 && added.stream().anyMatch(o ->
                                        o.transform().parent() != null
                                                && o.transform().parent().sceneObject()
                                                == editor.runtime.objects.get(InstanceIds.xor(copy.id(), B_GROUP))),
                                "a second Plain", added);

                        // the track bound to its `b_child` was copied and bound to the copy's
                        ctx.check("the track bound to its b_child was copied with it",
                                editor.runtime.fxData.timeline().tracks().stream().map(Track::targetId)
                                        .anyMatch(InstanceIds.xor(copy.id(), B_CHILD)::equals),
                                "bound", "missing");
                        ctx.put("copy", copy);
                    });

                    // the whole paste is one step and comes off with one undo
                    chord(g, GLFW.GLFW_KEY_Z);
                    g.step("undo removes the paste", ctx -> ctx.check("one instance of base",
                            editor(ctx).runtime.objects.values().stream()
                                    .filter(o -> o instanceof FXInstanceObject && "base".equals(o.getName())).count() == 1,
                            1, "more"));
                });

        // ---- the source changes on disk ---------------------------------------------

        // Not through the editor: the file is written again and its cache entry dropped.
        s.group("the source changes on disk",
                g -> {
                    // The placed objects are stored before the rewrite to check by identity that
                    // the refresh updates them in place. writeBase(300, 25) changes both durations
                    // in the source, and invalidate drops base's cache entry so the next read sees
                    // the new file.
                    g.step("write base again with new values, as an export would", ctx -> {
                        ctx.put("emitBefore", placedObject(ctx, B_EMIT));
                        ctx.put("lateBefore", placedObject(ctx, B_LATE));
                        try {
                            writeBase(300, 25);
                        } catch (IOException e) {
                            ctx.require("rewrote base: " + e, false);
                        }
                        FXHelper.invalidate(List.of(fx("base")));
                    });
                    g.ticks(3);
                    // b_late had no override, so it takes the new 25. b_emit keeps its 55 override
                    // even though its source is now 300. Both must be the same Java objects as
                    // before, since the refresh updates them in place.
                    g.step("the instance follows what it does not override", ctx -> {
                        var late = (ParticleEmitter) placedObject(ctx, B_LATE);
                        ctx.check("b_late took the new duration", late != null && late.config.getDuration() == 25,
                                25, late == null ? null : late.config.getDuration());
                        ctx.check("b_emit kept its override", emitter(ctx).config.getDuration() == 55,
                                55, emitter(ctx).config.getDuration());
                        ctx.check("the same objects, not new ones",
                                placedObject(ctx, B_EMIT) == ctx.get("emitBefore")
                                        && placedObject(ctx, B_LATE) == ctx.get("lateBefore"),
                                "same", "replaced");
                    });
                    // the refresh is one history step of its own
                    chord(g, GLFW.GLFW_KEY_Z);
                    g.step("undo goes back to the source as it was", ctx -> {
                        var late = (ParticleEmitter) placedObject(ctx, B_LATE);
                        ctx.check("b_late is back at 40", late != null && late.config.getDuration() == 40,
                                40, late == null ? null : late.config.getDuration());
                    });
                    // The redo restores the rewritten source's values. Revert All later expects
                    // b_emit to return to 300, which holds only if this refresh is redone.
                    chord(g, GLFW.GLFW_KEY_Y);
                });

        // ---- their lengths differ, and one clip shows it ------------------------------

        // A new control clip on an instance defaults to the length of the source's
        // own timeline.
        s.group("the timeline holds an instance for its source's length",
                g -> g.step("a control clip on it defaults to the source's timeline", ctx -> {
                    // other's own timeline has a clip of 60 ticks while its emitter runs 40. A
                    // default of at least 60 shows the clip length comes from the source's
                    // timeline rather than from the emitter's duration.
                    var other = instanceNamed(ctx, "other");
                    ctx.require("the other instance", other != null);
                    var duration = editor(ctx).timelineView.defaultClipDuration(other.id());
                    ctx.check("at least the 60 ticks of other's timeline", duration >= 60, ">= 60", duration);
                }));

        // ---- the browser's menu places one too ----------------------------------------

        s.group("the asset browser's menu places an .fx too",
                g -> {
                    g.step("show the folder", ctx -> browser(ctx).openDirectory(fixtureDir()));
                    g.waitUntil("other.fx is listed", ctx -> entry(ctx, "other") != null);
                    // Instances are counted before and after instead of looked up by name, because
                    // other is already placed and a second one shares its name.
                    g.step("count the instances", ctx ->
                            ctx.put("instancesBefore", editor(ctx).instances.instances().size()));
                    rightClickOn(g, "other.fx", ctx -> centreOf(entry(ctx, "other")));
                    g.frames(2);
                    // The browser's own context menu on other.fx offers Add as FX Instance, which
                    // must add exactly one instance.
                    clickMenu(g, "Add as FX Instance");
                    g.frames(4);
                    g.step("one more instance of other", ctx ->
                            ctx.check("one more instance",
                                    editor(ctx).instances.instances().size() == (Integer) ctx.get("instancesBefore") + 1,
                                    (Integer) ctx.get("instancesBefore") + 1,
                                    editor(ctx).instances.instances().size()));
                });

        // ---- Revert All ---------------------------------------------------------------

        s.group("Revert All puts the whole instance back",
                g -> {
                    // override a value here; the removal is made through the menu below
                    g.step("override, remove and add inside the instance", ctx -> {
                        // The override is 66 here, so that the undo after Revert All can be told
                        // apart from the earlier 55.
                        emitter(ctx).config.setDuration(66);
                        editor(ctx).instances.changed();
                    });
                    clickRow(g, "b_late");
                    rightClickRow(g, "b_late");
                    g.frames(2);
                    clickMenu(g, "Remove");
                    g.frames(2);
                    clickRow(g, "base");
                    rightClickRow(g, "base");
                    g.frames(2);
                    clickMenu(g, "FX Instance");
                    g.frames(2);
                    clickMenu(g, "Revert All");
                    g.frames(4);
                    // 300 is the duration the rewrite on disk gave b_emit's source, so Revert All
                    // restores the current source and not the value the instance was placed with.
                    // The removed b_late returns, Plain no longer hangs inside base, and the
                    // record is pristine.
                    g.step("values, removed and added objects are the source's again", ctx -> {
                        ctx.check("b_emit has the source's duration", emitter(ctx).config.getDuration() == 300,
                                300, emitter(ctx).config.getDuration());
                        ctx.check("b_late is back", placedObject(ctx, B_LATE) != null, "back", "gone");
                        ctx.check("Plain is out",
                                editor(ctx).runtime.objects.values().stream()
                                        .noneMatch(o -> o == ctx.get("plainBefore")
                                                || "Plain".equals(o.getName()) && editor(ctx).instances.owner(o) == instance(ctx)),
                                "out", "still inside");
                        ctx.check("nothing is overridden", editor(ctx).instances.recordOf(instance(ctx)).isPristine(),
                                "pristine", editor(ctx).instances.recordOf(instance(ctx)));
                    });
                    // one step, so one undo brings all of it back
                    focusHierarchy(g);
                    chord(g, GLFW.GLFW_KEY_Z);
                    // Revert All is one history step, so a single undo restores the 66, removes
                    // b_late again and hangs Plain back inside base.
                    g.step("one undo brings it all back", ctx -> {
                        ctx.check("b_emit's override is back", emitter(ctx).config.getDuration() == 66, 66, emitter(ctx).config.getDuration());
                        ctx.check("b_late is removed again", placedObject(ctx, B_LATE) == null, "removed", "there");
                        ctx.check("Plain hangs inside again",
                                editor(ctx).runtime.objects.values().stream()
                                        .anyMatch(o -> "Plain".equals(o.getName()) && editor(ctx).instances.owner(o) == instance(ctx)),
                                "inside", "out");
                    });
                });

        // ---- Replace ---------------------------------------------------------------------

        // One step, and undoable like the rest: what went away comes back and what
        // appeared is taken away again.
        s.group("Replace places another source",
                g -> {
                    clickRow(g, "base");
                    rightClickRow(g, "base");
                    g.frames(2);
                    clickMenu(g, "FX Instance");
                    g.frames(2);
                    clickMenu(g, "Replace...");
                    g.frames(2);
                    // Replace... opens the same kind of picker as Add FX Instance, set through the
                    // same onUpdate callback. The dialog's overflow is checked and screenshotted
                    // first.
                    g.step("choose other", ctx -> {
                        ctx.check("the picker fits inside its dialog", overflowing(ctx).isEmpty(),
                                "nothing sticks out", overflowing(ctx));
                        ctx.screenshot("picker_dialog");
                        var picker = ctx.query().type(SearchComponentConfigurator.class).list();
                        ctx.require("a picker", !picker.isEmpty());
                        @SuppressWarnings("unchecked")
                        var onUpdate = (Consumer<String>) ctx.getField(picker.getFirst().element(), "onUpdate");
                        onUpdate.accept(fx("other").toString());
                        ctx.put("pickerConfirm", centreOf(buttonWithText(ctx, "Confirm")));
                    });
                    clickOn(g, "the picker's Confirm", 0, ctx -> (float[]) ctx.get("pickerConfirm"));
                    g.frames(4);
                    // After Replace, the same instance object points at other: it places o_emit at
                    // its own id, and base's b_group is no longer placed under it.
                    g.step("the instance now places other", ctx -> {
                        var instance = instance(ctx);
                        ctx.check("its source is other", fx("other").equals(instance.getFx()),
                                fx("other"), instance.getFx());
                        ctx.check("it places other's object",
                                editor(ctx).runtime.objects.get(InstanceIds.xor(instance.id(), id("o_emit"))) != null,
                                "o_emit", null);
                        ctx.check("and no longer base's", placedObject(ctx, B_GROUP) == null, "gone", "there");
                    });
                    focusHierarchy(g);
                    chord(g, GLFW.GLFW_KEY_Z);
                    // Undo puts base back as the source and rebuilds base's objects, b_group among
                    // them.
                    g.step("undo puts base back", ctx -> {
                        ctx.check("its source is base", fx("base").equals(instance(ctx).getFx()),
                                fx("base"), instance(ctx).getFx());
                        ctx.check("base's objects are back", placedObject(ctx, B_GROUP) != null, "back", "gone");
                    });
                });

        // ---- no effect placing itself ----------------------------------------------------

        // A project that places base may not be exported as base.
        s.group("exporting into its own source is refused",
                g -> {
                    // cycleThrough returns non-null when writing the project under that id would
                    // make an effect place itself. The project holds a base instance, so exporting
                    // as base is a cycle and exporting as an unrelated id is not.
                    g.step("the project places base, so it may not become base", ctx -> {
                        var project = (FXProject) editor(ctx).getCurrentProject();
                        ctx.check("exporting as base is a cycle",
                                FXFileActions.cycleThrough(project, fx("base")) != null, "a cycle", "none");
                        ctx.check("exporting as something else is not",
                                FXFileActions.cycleThrough(project, fx("elsewhere")) == null, "none", "a cycle");
                    });
                });

        // ---- a source that places the effect ----------------------------------------------

        // Placing the effect inside itself is refused where it enters, and a dialog
        // tells the author why.
        s.group("a cycle is refused",
                g -> {
                    // Marking the project as known as base makes it the effect base, so dropping
                    // base.fx into it would place the effect inside itself.
                    g.step("the project is known as base", ctx ->
                            ((FXProject) editor(ctx).getCurrentProject()).addKnownAs(fx("base")));
                    g.step("show the folder again", ctx -> browser(ctx).openDirectory(fixtureDir()));
                    g.waitUntil("base.fx is listed", ctx -> entry(ctx, "base") != null);
                    // The instance count is stored before the drop; the drop must leave it
                    // unchanged.
                    g.step("tag it", ctx -> {
                        entry(ctx, "base").setId("entry-base-2");
                        ctx.put("instancesBefore", editor(ctx).instances.instances().size());
                    });
                    dragPoints(g, "base.fx onto the hierarchy again",
                            ctx -> centreOf(entry(ctx, "base")),
                            FxInstanceEditorScenario::emptyHierarchySpot);
                    g.frames(4);
                    // A refused drop adds nothing and opens a dialog, which is closed so it does
                    // not block the groups after it.
                    g.step("nothing was placed, and the author was told", ctx -> {
                        ctx.check("no new instance",
                                editor(ctx).instances.instances().size() == (Integer) ctx.get("instancesBefore"),
                                ctx.get("instancesBefore"), editor(ctx).instances.instances().size());
                        ctx.check("a dialog explains", !ctx.query().type(Dialog.class).list().isEmpty(),
                                "a dialog", "none");
                        closeDialogs(ctx);
                    });
                });

        // ---- a source that was moved or deleted ---------------------------------------------

        // Its record is kept and written back as it was read.
        s.group("a missing source keeps its record",
                g -> {
                    // The instance points at fx("gone"), which is never written. Its record
                    // changes b_emit's duration to 3. It is serialized through an FX and read back
                    // into a new project, then loaded with no file. The record is kept in the
                    // context to compare with what gets saved.
                    g.step("load a project whose instance's source is gone", ctx -> {
                        ctx.put("unused", 0);
                        var editor = editor(ctx);
                        editor.closeCurrentProject(false, null);
                        var project = new FXProject();
                        var gone = new FXInstanceObject(fx("gone"));
                        gone.setName("gone");
                        var record = new InstanceRecord(List.of(new InstanceRecord.Modification(B_EMIT,
                                NbtPatch.Change.set(List.of("config", "duration"),
                                        IntTag.valueOf(3)))), List.of(), List.of());
                        gone.setOverrides(record.write());
                        // through an FX, so the saved form has the shape the project reads
                        var data = new FX();
                        data.getFxData().objects().add(gone);
                        var root = data.serializeNBT(Platform.getFrozenRegistry());
                        project.getFx().deserializeNBT(Platform.getFrozenRegistry(), root);
                        editor.loadProject(project, null);
                        ctx.put("goneRecord", record);
                    });
                    g.frames(4);
                    // Expands the new project's root so the missing instance has a visible row for
                    // the colour check.
                    g.step("show the root's children", ctx -> editor(ctx).hierarchyView.treeList.expandNode(
                            Objects.requireNonNull(editor(ctx).hierarchyView.getRootNode())));
                    g.frames(2);
                    // The instance reads as MISSING. Its row label's colour must be 0xFFFF6B6B,
                    // which this check labels as red. The current project is serialized, and the
                    // first object's overrides must read back equal to the record it was loaded
                    // with, even though no source could confirm any of it.
                    g.step("it is shown missing and saves its record back", ctx -> {
                        var editor = editor(ctx);
                        var gone = instanceNamed(ctx, "gone");
                        ctx.require("the instance", gone != null);
                        ctx.check("missing",
                                editor.instances.role(gone) == FXInstanceEditing.Role.MISSING,
                                FXInstanceEditing.Role.MISSING, editor.instances.role(gone));
                        var label = rowLabel(ctx, "gone");
                        ctx.check("its row is red",
                                label instanceof TextElement text
                                        && text.getTextStyle().textColor() == 0xFFFF6B6B,
                                0xFFFF6B6B, label);
                        var saved = ValueIONbt.toTag(editor.getCurrentProject(), Platform.getFrozenRegistry());
                        var object = InstanceTags.objects(saved.getCompoundOrEmpty("data")
                                .getCompoundOrEmpty("fx").getCompoundOrEmpty("fxData")).getFirst();
                        ctx.check("its record is written back", ((InstanceRecord) ctx.get("goneRecord"))
                                .equals(InstanceRecord.read(InstanceTags.data(object)
                                        .getCompoundOrEmpty("overrides"))), "the same record", object);
                    });
                });

        // ---- undo to the very beginning keeps the project's objects shown ----------

        s.group("undo back to opening keeps the objects shown",
                g -> {
                    // The project is closed and a fresh plain project is loaded, so the history
                    // starts empty apart from what this group pushes.
                    g.step("open a plain project", ctx -> {
                        var editor = editor(ctx);
                        editor.closeCurrentProject(false, null);
                        loadProject(ctx);
                    });
                    g.frames(2);
                    // The pushed action's two halves parent Extra to the root and add it to the
                    // hierarchy, or remove it again, so undo and redo can move between them.
                    g.step("make an edit through the history", ctx -> {
                        var editor = editor(ctx);
                        var extra = new EmptyFXObject();
                        extra.setName("Extra");
                        editor.historyView.pushHistory(Component.literal("add"),
                                EditAction.of(
                                        () -> {
                                            extra.transform().parent(editor.runtime.root.transform(), false);
                                            editor.hierarchyView.addSceneObject(extra);
                                        },
                                        () -> editor.hierarchyView.removeSceneObject(extra)));
                    });
                    // Two undo chords go back past the single pushed step to the state the project
                    // was opened in.
                    chord(g, GLFW.GLFW_KEY_Z);
                    chord(g, GLFW.GLFW_KEY_Z);
                    // After undoing to the start, the runtime must be on the project's own FXData
                    // object, not a stale one, and the Plain it shows must be the Plain the
                    // project holds.
                    g.step("the hierarchy shows what the project saves", ctx -> {
                        var editor = editor(ctx);
                        var project = (FXProject) editor.getCurrentProject();
                        var shown = editor.runtime.fxData;
                        ctx.check("the runtime is on the project's objects",
                                shown == project.getFx().getFxData(), "the project's", "stale");
                        ctx.check("Plain is the object shown",
                                editor.runtime.objects.values().stream().anyMatch(o -> o == plain(ctx)), "Plain", "none");
                    });
                });

        // ---- a source restructured on disk keeps every kept object ------------------

        // The source is written again with a different hierarchy: kept objects move,
        // removed ones go, new ones arrive in the source's order, and no object ends
        // up in the effect twice.
        s.group("a source restructured on disk keeps every object, in order",
                g -> {
                    // struct is placed at the root. Mine is hung under the placed s_group and
                    // s_lone is removed, giving an added object and a removal to carry across the
                    // restructure. changed() makes the tracker record both, and the kept object,
                    // s_top and Mine are stored for identity checks.
                    g.step("open a project placing struct, with an object added under its group and one removed", ctx -> {
                        var editor = openPlain(ctx);
                        var instance = editor.instances.create(fx("struct"), editor.runtime.root.transform());
                        ctx.require("struct is placed", instance != null);
                        ctx.put("struct", instance);
                        var mine = named(new EmptyFXObject(), "Mine");
                        mine.transform().parent(structPlaced(ctx, "s_group").transform(), false);
                        editor.hierarchyView.addSceneObject(mine);
                        editor.hierarchyView.removeSceneObject(structPlaced(ctx, "s_lone"));
                        editor.instances.changed();
                        ctx.put("mine", mine);
                        ctx.put("kept", structPlaced(ctx, "s_kept"));
                        ctx.put("top", structPlaced(ctx, "s_top"));
                    });

                    // writeStruct(true) drops s_group and s_lone, adds s_new, and moves s_kept
                    // under s_top. invalidate then makes the next read of struct load the new
                    // file.
                    g.step("move s_kept under s_top, drop s_group and add s_new, as an export would", ctx -> {
                        try { writeStruct(true); } catch (IOException e) {
                            ctx.require("rewrote struct: " + e, false);
                        }
                        FXHelper.invalidate(List.of(fx("struct")));
                    });
                    g.ticks(3);
                    // s_kept must be the same object, now under s_top. s_group must be gone, and
                    // s_new must come before s_kept, as the source lists them. Mine loses its
                    // parent, so it hangs under the instance while its record entry keeps s_group
                    // as its anchor. Finally, the child lists must agree with the saved child ids,
                    // and no id may appear twice.
                    g.step("the kept objects moved, what went is gone, what arrived is in its place", ctx -> {
                        var instance = (FXInstanceObject) ctx.get("struct");
                        var kept = (IFXObject) ctx.get("kept");
                        var top = (IFXObject) ctx.get("top");
                        ctx.check("s_kept is the same object", structPlaced(ctx, "s_kept") == kept, "same", "replaced");
                        ctx.check("now under s_top", kept.transform().parent() == top.transform(),
                                "s_top", kept.transform().parent());
                        ctx.check("s_group is gone", structPlaced(ctx, "s_group") == null, "gone", "there");
                        var arrived = structPlaced(ctx, "s_new");
                        // in the order the source gives them
                        ctx.check("s_new arrived first under s_top, as the source orders them",
                                arrived != null
                                        && top.transform().children().indexOf(arrived.transform()) == 0
                                        && top.transform().children().indexOf(kept.transform()) == 1,
                                "s_new, s_kept", childNames(top));
                        // `Mine` hung under `s_group`, and its place went away with it
                        var mine = (IFXObject) ctx.get("mine");
                        ctx.check("Mine, whose place went away, waits under the instance",
                                mine.transform().parent() == instance.transform(),
                                "the instance", mine.transform().parent());
                        ctx.check("and keeps where it was hung",
                                editor(ctx).instances.recordOf(instance).added()
                                        .contains(new InstanceRecord.Added(id("s_group"), mine.id())),
                                "anchored to s_group", editor(ctx).instances.recordOf(instance));
                        ctx.check("every transform lists the children it has",
                                misaligned(instance).isEmpty(), List.of(), misaligned(instance));
                        ctx.check("no object is in the effect twice", distinctObjects(ctx),
                                "distinct", editor(ctx).runtime.fxData.objects().size());
                    });

                    // one step, and it comes off the same way it went on
                    g.step("undo the refresh", ctx -> editor(ctx).historyView.undo());
                    // Undoing the refresh must restore s_group with both s_kept and Mine under it
                    // and take s_new away, while the child lists still agree with the saved child
                    // ids.
                    g.step("everything is back where it was", ctx -> {
                        var instance = (FXInstanceObject) ctx.get("struct");
                        var group = structPlaced(ctx, "s_group");
                        ctx.check("s_group is back", group != null, "back", "gone");
                        ctx.check("with s_kept under it",
                                group != null && ((IFXObject) ctx.get("kept")).transform().parent() == group.transform(),
                                "s_group", ((IFXObject) ctx.get("kept")).transform().parent());
                        ctx.check("and Mine",
                                group != null && ((IFXObject) ctx.get("mine")).transform().parent() == group.transform(),
                                "s_group", ((IFXObject) ctx.get("mine")).transform().parent());
                        ctx.check("s_new is gone", structPlaced(ctx, "s_new") == null, "gone", "there");
                        ctx.check("every transform lists the children it has",
                                misaligned(instance).isEmpty(), List.of(), misaligned(instance));
                    });

                    // and it goes back the way it came
                    g.step("redo it", ctx -> editor(ctx).historyView.redo());
                    g.step("the restructured layout again", ctx -> {
                        var kept = (IFXObject) ctx.get("kept");
                        ctx.check("s_kept under s_top", kept.transform().parent() == ((IFXObject) ctx.get("top")).transform(),
                                "s_top", kept.transform().parent());
                        ctx.check("every transform lists the children it has",
                                misaligned((FXInstanceObject) ctx.get("struct")).isEmpty(), List.of(),
                                misaligned((FXInstanceObject) ctx.get("struct")));
                    });
                });

        // ---- nothing was changed, so nothing reaches the history --------------------

        // Reloading a source that did not change records no step and keeps the redo.
        s.group("a source only baked again is no step in the history",
                g -> {
                    // An action is pushed and undone at once, so the redo stack holds one entry
                    // that a spurious history step would clear.
                    g.step("make an edit and undo it, so there is something to redo", ctx -> {
                        var editor = editor(ctx);
                        var extra = named(new EmptyFXObject(), "Extra3");
                        editor.historyView.pushHistory(Component.literal("add"),
                                EditAction.of(
                                        () -> {
                                            extra.transform().parent(editor.runtime.root.transform(), false);
                                            editor.hierarchyView.addSceneObject(extra);
                                        },
                                        () -> editor.hierarchyView.removeSceneObject(extra)));
                        editor.historyView.undo();
                    });
                    // The stack sizes are recorded before clearCache drops every loaded effect.
                    // Every source, struct included, is then read again unchanged.
                    g.step("forget every loaded effect", ctx -> {
                        ctx.put("undoBefore", stackSize(ctx, "undoStack"));
                        ctx.put("redoBefore", stackSize(ctx, "redoStack"));
                        FXHelper.clearCache();
                    });
                    g.ticks(3);
                    // A reload that finds the same content must push nothing and keep the redo
                    // stack. It must also leave the placed objects alone, compared by identity
                    // with the s_kept stored in the struct group.
                    g.step("nothing was recorded, nothing replaced", ctx -> {
                        ctx.check("no new step", stackSize(ctx, "undoStack") == (Integer) ctx.get("undoBefore"),
                                ctx.get("undoBefore"), stackSize(ctx, "undoStack"));
                        ctx.check("redo is still there", stackSize(ctx, "redoStack") == (Integer) ctx.get("redoBefore"),
                                ctx.get("redoBefore"), stackSize(ctx, "redoStack"));
                        ctx.check("the same objects", structPlaced(ctx, "s_kept") == ctx.get("kept"), "same", "replaced");
                    });
                });

        // ---- an object whose place was not loaded when the source was built ---------

        // An object anchored in a source that is missing waits at the root, and goes
        // back under its anchor once the source appears.
        s.group("an object anchored in a missing source goes back when the source appears",
                g -> {
                    // later does not exist yet, so the instance loads as missing. Waiter's saved
                    // parent id is the id l_group would get under this instance, and the record
                    // anchors Waiter to l_group's source id. Both objects are serialized through
                    // an FX and loaded, and the loaded copies are looked up because they are not
                    // the local objects.
                    g.step("open a project whose instance's source is not written yet", ctx -> {
                        var editor = editor(ctx);
                        editor.closeCurrentProject(false, null);
                        var waiting = named(new FXInstanceObject(fx("later")), "waiting");
                        var waiter = named(new EmptyFXObject(), "Waiter");
                        waiter.transform()._setInternalParentID(InstanceIds.xor(waiting.id(), id("l_group")));
                        waiting.setOverrides(new InstanceRecord(List.of(), List.of(),
                                List.of(new InstanceRecord.Added(id("l_group"), waiter.id()))).write());
                        // through an FX, so the saved form has the shape the project reads
                        var data = new FX();
                        data.getFxData().objects().addAll(List.of(waiting, waiter));
                        var project = new FXProject();
                        project.getFx().deserializeNBT(Platform.getFrozenRegistry(), data.serializeNBT(Platform.getFrozenRegistry()));
                        editor.loadProject(project, null);
                        ctx.put("waiting", instanceNamed(ctx, "waiting"));
                        ctx.put("waiter", editor.runtime.objects.get(waiter.id()));
                    });
                    // With no source, there is no l_group to hang Waiter under, so it must hang
                    // off the effect's root meanwhile.
                    g.step("it waits at the root", ctx -> {
                        var editor = editor(ctx);
                        ctx.check("missing", editor.instances.role((IFXObject) ctx.get("waiting")) == FXInstanceEditing.Role.MISSING,
                                FXInstanceEditing.Role.MISSING, editor.instances.role((IFXObject) ctx.get("waiting")));
                        ctx.check("Waiter hangs off the root",
                                ((IFXObject) ctx.get("waiter")).transform().parent() == editor.runtime.root.transform(),
                                "the root", ((IFXObject) ctx.get("waiter")).transform().parent());
                    });

                    // Writing later with an l_group named to carry id("l_group"), then
                    // invalidating it, lets the missing instance load its source on the next
                    // ticks.
                    g.step("write the source", ctx -> {
                        try { write("later", List.of(named(new EmptyFXObject(), "l_group"))); }
                        catch (IOException e) { ctx.require("wrote later: " + e, false); }
                        FXHelper.invalidate(List.of(fx("later")));
                    });
                    g.ticks(3);
                    // Once later loads, the instance reads INSTANCE and Waiter hangs under the
                    // placed l_group. The runtime must still map Waiter's id to the very object
                    // that was waiting.
                    g.step("Waiter is back under its anchor", ctx -> {
                        var waiting = (FXInstanceObject) ctx.get("waiting");
                        var group = editor(ctx).runtime.objects.get(InstanceIds.xor(waiting.id(), id("l_group")));
                        ctx.check("the instance places its source",
                                editor(ctx).instances.role(waiting) == FXInstanceEditing.Role.INSTANCE,
                                FXInstanceEditing.Role.INSTANCE, editor(ctx).instances.role(waiting));
                        ctx.check("under l_group",
                                group != null && ((IFXObject) ctx.get("waiter")).transform().parent() == group.transform(),
                                "l_group", ((IFXObject) ctx.get("waiter")).transform().parent());
                        // it is the same object that was waiting, not one placed anew
                        ctx.check("still the same Waiter",
                                editor(ctx).runtime.objects.get(((IFXObject) ctx.get("waiter")).id())
                                        == ctx.get("waiter"), "same", "replaced");
                    });

                    // undoing the refresh puts it back at the root
                    g.step("undo", ctx -> editor(ctx).historyView.undo());
                    g.step("it waits at the root again", ctx -> {
                        ctx.check("Waiter hangs off the root",
                                ((IFXObject) ctx.get("waiter")).transform().parent() == editor(ctx).runtime.root.transform(),
                                "the root", ((IFXObject) ctx.get("waiter")).transform().parent());
                        ctx.check("and is not removed",
                                editor(ctx).runtime.objects.get(((IFXObject) ctx.get("waiter")).id()) == ctx.get("waiter"),
                                "there", "removed");
                    });
                });

        // ---- exported, then undone back to the opening ----------------------------------

        s.group("an undo back to opening keeps what the project was exported as",
                g -> {
                    // addKnownAs stands in for an export here. An undoable step is then pushed,
                    // and Plain is stored to check by identity after the undos.
                    g.step("open, export, then edit", ctx -> {
                        var editor = openPlain(ctx);
                        ((FXProject) editor.getCurrentProject()).addKnownAs(fx("exported_as"));
                        var extra = named(new EmptyFXObject(), "Extra2");
                        editor.historyView.pushHistory(Component.literal("add"),
                                EditAction.of(
                                        () -> {
                                            extra.transform().parent(editor.runtime.root.transform(), false);
                                            editor.hierarchyView.addSceneObject(extra);
                                        },
                                        () -> editor.hierarchyView.removeSceneObject(extra)));
                        ctx.put("plainBefore", plain(ctx));
                    });
                    // Two undos, more than the one pushed step, take the history back to opening.
                    g.step("undo back to opening", ctx -> {
                        editor(ctx).historyView.undo();
                        editor(ctx).historyView.undo();
                    });
                    // Undoing back to opening must not forget what the project was exported as,
                    // and Plain must still be the object that was there before.
                    g.step("it is still known by its export, and shows the same objects", ctx -> {
                        var project = (FXProject) editor(ctx).getCurrentProject();
                        ctx.check("known as exported_as", project.getKnownAs().contains(fx("exported_as")),
                                fx("exported_as"), project.getKnownAs());
                        ctx.check("the same Plain", plain(ctx) == ctx.get("plainBefore"), "same", "replaced");
                    });
                });

        // ---- an instance placed inside another instance -----------------------------------

        // It is an object the outer instance adds, stays an instance of its own, and
        // comes off with the outer instance's Revert All.
        s.group("an instance placed inside another is an added object",
                g -> {
                    // other is created under base's placed b_group, so it becomes an object base
                    // adds while staying an instance in its own right.
                    g.step("place base, then other under base's group", ctx -> {
                        var editor = openPlain(ctx);
                        var outer = editor.instances.create(fx("base"), editor.runtime.root.transform());
                        ctx.require("base is placed", outer != null);
                        var group = editor.runtime.objects.get(InstanceIds.xor(outer.id(), B_GROUP));
                        var inner = editor.instances.create(fx("other"), group.transform());
                        ctx.require("other is placed", inner != null);
                        ctx.put("outer", outer);
                        ctx.put("inner", inner);
                    });
                    // The inner instance is counted as an added top object of base, and base's
                    // record anchors it by b_group's source id and the inner instance's own id.
                    g.step("it is base's added object, and an instance of its own", ctx -> {
                        var instances = editor(ctx).instances;
                        var outer = (FXInstanceObject) ctx.get("outer");
                        var inner = (FXInstanceObject) ctx.get("inner");
                        ctx.check("an added top", instances.isAddedTop(inner), "added", "not");
                        ctx.check("listed as base's", instances.addedTops(outer).contains(inner), "listed", instances.addedTops(outer));
                        ctx.check("still an instance", instances.role(inner) == FXInstanceEditing.Role.INSTANCE,
                                FXInstanceEditing.Role.INSTANCE, instances.role(inner));
                        ctx.check("base records where it hangs",
                                instances.recordOf(outer).added().contains(new InstanceRecord.Added(B_GROUP, inner.id())),
                                "under b_group", instances.recordOf(outer));
                    });

                    // revertAll is called directly rather than through the menu. It removes
                    // everything base added, the inner instance included.
                    g.step("Revert All on base", ctx -> editor(ctx).instances.revertAll((FXInstanceObject) ctx.get("outer")));
                    g.step("takes it out", ctx -> ctx.check("other is gone",
                            !editor(ctx).runtime.objects.containsValue(ctx.get("inner")), "gone", "there"));

                    // One undo reverses the Revert All and hangs the inner instance under the same
                    // placed b_group again.
                    g.step("undo", ctx -> editor(ctx).historyView.undo());
                    g.step("brings it back under the group", ctx -> {
                        var outer = (FXInstanceObject) ctx.get("outer");
                        var inner = (FXInstanceObject) ctx.get("inner");
                        var group = editor(ctx).runtime.objects.get(InstanceIds.xor(outer.id(), B_GROUP));
                        ctx.check("under b_group", inner.transform().parent() == group.transform(),
                                "b_group", inner.transform().parent());
                    });
                });

        // ---- reverting a transform row keeps what hangs under the object -------------------

        s.group("reverting a transform row keeps what hangs under the object",
                g -> {
                    // b_emit is moved to (1, 2, 3) and Hanger is hung under it, so a transform
                    // override and a structural addition sit on the same object.
                    g.step("move a placed emitter and hang an object under it", ctx -> {
                        var editor = openPlain(ctx);
                        var instance = editor.instances.create(fx("base"), editor.runtime.root.transform());
                        ctx.require("base is placed", instance != null);
                        ctx.put("instance", instance);
                        var emit = placedObject(ctx, B_EMIT);
                        emit.transform().localPosition(new Vector3f(1, 2, 3));
                        var hanger = named(new EmptyFXObject(), "Hanger");
                        hanger.transform().parent(emit.transform(), false);
                        editor.hierarchyView.addSceneObject(hanger);
                        editor.instances.changed();
                        ctx.put("hanger", hanger);
                    });
                    // Only the rows under the path [transform] are reverted: the position goes
                    // back to the source's, while Hanger, a structural addition, is not a
                    // transform value and must stay.
                    g.step("revert the transform row", ctx ->
                            editor(ctx).instances.revert(placedObject(ctx, B_EMIT), List.of("transform")));
                    g.step("the value is the source's, the structure the effect's", ctx -> {
                        var emit = placedObject(ctx, B_EMIT);
                        var position = emit.transform().localPosition();
                        // lengthSquared below 1e-6 means the position lies within 0.001 of the
                        // origin, which this check expects as the source's position.
                        ctx.check("back at the source's position", position.lengthSquared() < 1e-6,
                                "(0, 0, 0)", position);
                        ctx.check("Hanger still hangs under it",
                                ((IFXObject) ctx.get("hanger")).transform().parent() == emit.transform(),
                                "b_emit", ((IFXObject) ctx.get("hanger")).transform().parent());
                        ctx.check("every transform lists the children it has",
                                misaligned(instance(ctx)).isEmpty(), List.of(), misaligned(instance(ctx)));
                        ((IFXObject) ctx.get("hanger")).transform().setSiblingIndex(0);
                        ctx.check("and still does after a reorder",
                                misaligned(instance(ctx)).isEmpty(), List.of(), misaligned(instance(ctx)));
                    });
                });

        // ---- the marker goes onto the row of the element, not onto the list's ------------

        s.group("a list element's rows are marked",
                g -> {
                    // Material slot 0 gets a different texture, so exactly one element of the
                    // renderer's material list differs from the source.
                    g.step("give a placed emitter another texture", ctx -> {
                        var emit = (ParticleEmitter) placedObject(ctx, B_EMIT);
                        emit.config.renderer.getMaterials().set(0, new MaterialSetting(
                                new TextureMaterial(Photon.id("textures/particle/smoke.png"))));
                        editor(ctx).instances.changed();
                        expand(ctx, instance(ctx));
                    });
                    g.frames(2);
                    clickRow(g, "b_emit");
                    g.frames(4);
                    // Every item row of every array group in view is visited. Exactly one must
                    // carry the override marker; the unmarked count is only logged.
                    g.step("its material element is marked, the list's other rows are not", ctx -> {
                        var marked = new ArrayList<String>();
                        var unmarked = 0;
                        for (var ref : ctx.query().type(ArrayConfiguratorGroup.class).list()) {
                            for (var row : ((ArrayConfiguratorGroup) ref.as(ArrayConfiguratorGroup.class)).getConfigurators()) {
                                if (row instanceof ArrayConfiguratorGroup.ItemConfigurator item) {
                                    if (item.isOverridden()) marked.add(String.valueOf(item.object));
                                    else unmarked++;
                                }
                            }
                        }
                        ctx.check("one element is marked", marked.size() == 1, 1, marked);
                        ctx.log("unmarked elements: " + unmarked);
                    });
                });

        // ---- copying an instance that an outer timeline is animating ----------------------

        s.group("copying an instance leaves what a timeline drives out of its record",
                g -> g.step("copy an instance whose placed emitter an outer track moves", ctx -> {
                    // An outer animation track is bound to the placed emitter's derived id, with
                    // two position keys. The emitter is then moved to (4, 0, 0), standing in for
                    // the position the track gives it.
                    var editor = openPlain(ctx);
                    var instance = editor.instances.create(fx("base"), editor.runtime.root.transform());
                    ctx.require("base is placed", instance != null);
                    var emit = (ParticleEmitter) editor.runtime.objects.get(InstanceIds.xor(instance.id(), B_EMIT));
                    // an outer track that moves it, bound by the id the instance gives the emitter
                    var track = (AnimationTrack) PhotonTrackTypes.ANIMATION.create().targetId(emit.id());
                    AnimatedProperty position = PositionPropertyType.INSTANCE.create(emit);
                    position.putKey(0, 0, 0);
                    position.putKey(0, 20, 10);
                    track.properties().add(position);
                    editor.runtime.fxData.timeline().tracks().add(track);
                    // what the timeline drives is not an edit of the author's
                    emit.transform().localPosition(new Vector3f(4, 0, 0));

                    // The clipboard's private objects list is read to get the tag it holds for the
                    // instance. Its record must contain no modification at
                    // InstanceDiffRules.POSITION, since the moved position is the timeline's
                    // doing, not an edit.
                    var clipboard = new FXObjectClipboard(List.of(instance), editor.runtime.fxData.timeline());
                    @SuppressWarnings("unchecked")
                    var objects = (List<CompoundTag>) ctx.getField(clipboard, "objects");
                    var saved = objects.stream().filter(tag -> instance.id().equals(InstanceTags.id(tag))).findFirst().orElse(null);
                    ctx.require("the copied instance", saved != null);
                    var record = InstanceRecord.read(InstanceTags.data(saved).getCompoundOrEmpty("overrides"));
                    ctx.check("the position the track gives it now is not an override",
                            record.modified().stream().noneMatch(
                                    m -> m.change().path().equals(InstanceDiffRules.POSITION)),
                            "none", record);
                }));

        // ---- pasting an instance into the effect it places ---------------------------------

        s.group("pasting an instance that would place the effect inside itself is told",
                g -> {
                    // A fresh plain project with one base instance. The instance is stored as
                    // "instance", so the paste below can be told apart from it.
                    g.step("open a project placing base", ctx -> {
                        var editor = openPlain(ctx);
                        ctx.put("instance", editor.instances.create(fx("base"), editor.runtime.root.transform()));
                    });
                    g.frames(2);
                    // The copy is made before the project becomes base, so the clipboard holds an
                    // ordinary instance that only turns into a cycle at paste time.
                    clickRow(g, "base");
                    chord(g, GLFW.GLFW_KEY_C);
                    // exported as `base`, the project is the effect that instance places
                    g.step("the project becomes base", ctx ->
                            ((FXProject) editor(ctx).getCurrentProject()).addKnownAs(fx("base")));
                    // Pasting after addKnownAs(base) would put base inside base.
                    chord(g, GLFW.GLFW_KEY_V);
                    g.frames(4);
                    // The paste is still added, but reads MISSING, meaning it places none of its
                    // source's objects, and a dialog explains why.
                    g.step("the paste places nothing, and the author is told why", ctx -> {
                        // there are now two: the original and the refused copy
                        var pasted = editor(ctx).runtime.objects.values().stream()
                                .filter(o -> o instanceof FXInstanceObject && o != instance(ctx)).findFirst().orElse(null);
                        ctx.require("the paste", pasted != null);
                        ctx.check("it is missing",
                                editor(ctx).instances.role(pasted) == FXInstanceEditing.Role.MISSING,
                                FXInstanceEditing.Role.MISSING, editor(ctx).instances.role(pasted));
                        ctx.check("a dialog explains", !ctx.query().type(Dialog.class).list().isEmpty(),
                                "a dialog", "none");
                        closeDialogs(ctx);
                    });
                });

        // ---- a kept object wrapped in a new group, the way an export writes it -------------

        s.group("a kept object the source wraps in a new group stays one object",
                g -> {
                    // wrap is placed flat at first. w_kept is stored to check identity after each
                    // rewrite and each undo or redo.
                    g.step("open a project placing wrap", ctx -> {
                        var editor = openPlain(ctx);
                        var instance = editor.instances.create(fx("wrap"), editor.runtime.root.transform());
                        ctx.require("wrap is placed", instance != null);
                        ctx.put("wrap", instance);
                        ctx.put("wrapKept", wrapPlaced(ctx, "w_kept"));
                    });
                    // writeWrap(name, true) wraps w_kept in a new w_box, which is how the exporter
                    // would write a kept object moved into a new group.
                    g.step("wrap w_kept in a new w_box, as an export would", ctx -> {
                        try { writeWrap("wrap", true); } catch (IOException e) {
                            ctx.require("rewrote wrap: " + e, false);
                        }
                        FXHelper.invalidate(List.of(fx("wrap")));
                    });
                    g.ticks(3);
                    // The same check runs after the rewrite, undo, redo and a second undo. Each
                    // time it confirms w_kept is one object, found once in the tree and the
                    // effect, under w_box or directly under the instance.
                    g.step("w_kept is in w_box, once", ctx -> checkWrapped(ctx, true));

                    g.step("undo", ctx -> editor(ctx).historyView.undo());
                    g.step("w_kept is back at the top, once", ctx -> checkWrapped(ctx, false));
                    g.step("redo", ctx -> editor(ctx).historyView.redo());
                    g.step("in w_box again, once", ctx -> checkWrapped(ctx, true));
                    // and it goes back the same way it came
                    g.step("undo again", ctx -> editor(ctx).historyView.undo());
                    g.step("at the top again, once", ctx -> checkWrapped(ctx, false));
                });

        // ---- replacing with a source that wraps the same object -----------------------------

        s.group("replacing with a source that wraps a kept object keeps it one object",
                g -> {
                    // wrap_flat and wrap_boxed are written with the same w_kept source id.
                    // Replacing one with the other must keep the placed w_kept and only move it
                    // into w_box.
                    g.step("open a project placing wrap_flat and replace it with wrap_boxed", ctx -> {
                        var editor = openPlain(ctx);
                        var instance = editor.instances.create(fx("wrap_flat"), editor.runtime.root.transform());
                        ctx.require("wrap_flat is placed", instance != null);
                        ctx.put("wrap", instance);
                        ctx.put("wrapKept", wrapPlaced(ctx, "w_kept"));
                        editor.instances.replace(instance, fx("wrap_boxed"));
                    });
                    g.step("w_kept is in w_box, once", ctx -> checkWrapped(ctx, true));
                    g.step("undo", ctx -> editor(ctx).historyView.undo());
                    g.step("w_kept is back at the top, once", ctx -> checkWrapped(ctx, false));
                });

        // ---- an object whose type this game does not know -----------------------------------

        // The object that cannot be built must not take the objects it holds with it.
        s.group("an object of a type this game lacks does not take what it holds with it",
                g -> {
                    // ghosted holds an object whose type this game lacks. Its child g_child
                    // records that object's id as its parent, so when the object cannot be built
                    // g_child has no parent left in the effect.
                    g.step("place ghosted, whose ghost holds g_child", ctx -> {
                        var editor = openPlain(ctx);
                        var instance = editor.instances.create(fx("ghosted"), editor.runtime.root.transform());
                        ctx.require("ghosted is placed", instance != null);
                        ctx.put("ghosted", instance);
                    });
                    // g_child must still be placed, hanging under the instance, and its missing
                    // parent must not be recorded as removed.
                    g.step("g_child waits under the instance and nothing is taken as removed", ctx -> {
                        var instance = (FXInstanceObject) ctx.get("ghosted");
                        var child = editor(ctx).runtime.objects.get(InstanceIds.xor(instance.id(), id("g_child")));
                        ctx.check("g_child is in the effect, under the instance",
                                child != null && child.transform().parent() == instance.transform(),
                                "under the instance", child == null ? "missing" : child.transform().parent());
                        var record = editor(ctx).instances.recordOf(instance);
                        ctx.check("nothing is removed", record.removed().isEmpty(), List.of(), record.removed());
                    });
                    // The clipboard is instantiated directly, with every copied object's parent
                    // mapped to the root's id. The copy's g_child must carry the copy's derived id
                    // and name the copy as its parent.
                    g.step("duplicating it", ctx -> {
                        var instance = (FXInstanceObject) ctx.get("ghosted");
                        FXData copy = new FXObjectClipboard(List.of(instance), editor(ctx).runtime.fxData.timeline())
                                .instantiate(original -> editor(ctx).runtime.root.id(), editor(ctx).instances.knownAs());
                        var copied = copy.objects().stream().filter(o -> o instanceof FXInstanceObject).findFirst().orElse(null);
                        ctx.require("the copy is an instance", copied != null);
                        var copiedChild = copy.objects().stream().filter(o -> o.id()
                                .equals(InstanceIds.xor(copied.id(), id("g_child")))).findFirst().orElse(null);
                        ctx.check("places g_child as well",
                                copiedChild != null && copied.id().equals(copiedChild.transform()._getInternalParentID()),
                                "under the copy", copiedChild == null ? "missing" : copiedChild.transform()._getInternalParentID());
                    });
                });

        // ---- a project changed outside the history, exported, then undone ----------------

        s.group("an undo back to opening that reads the project again keeps what it was exported as",
                g -> {
                    // Plain is renamed without a history step, then the export is noted and Extra4
                    // is pushed. The two undos then have to go back past the rename.
                    g.step("open, change Plain outside the history, export, then edit", ctx -> {
                        var editor = openPlain(ctx);
                        plain(ctx).setName("Changed");
                        ((FXProject) editor.getCurrentProject()).addKnownAs(fx("exported_later"));
                        var extra = named(new EmptyFXObject(), "Extra4");
                        editor.historyView.pushHistory(Component.literal("add"),
                                EditAction.of(
                                        () -> {
                                            extra.transform().parent(editor.runtime.root.transform(), false);
                                            editor.hierarchyView.addSceneObject(extra);
                                        },
                                        () -> editor.hierarchyView.removeSceneObject(extra)));
                    });
                    g.step("undo back to opening", ctx -> {
                        editor(ctx).historyView.undo();
                        editor(ctx).historyView.undo();
                    });
                    // Undoing to opening reads the project again, which brings back Plain's name
                    // from when it was read. What it was exported as must still be kept across
                    // that reread.
                    g.step("the project was read again, and is still known by its export", ctx -> {
                        var project = (FXProject) editor(ctx).getCurrentProject();
                        // back to the name it had when it was read
                        ctx.check("read again: Plain has its name from opening",
                                editor(ctx).runtime.objects.values().stream().anyMatch(o -> "Plain".equals(o.getName())),
                                "Plain", "Changed");
                        ctx.check("known as exported_later", project.getKnownAs().contains(fx("exported_later")),
                                fx("exported_later"), project.getKnownAs());
                    });
                });

        // ---- what may be done to an instance whose source is missing --------------------------

        s.group("what may be done to an instance whose source is missing",
                g -> g.step("open source and replace only", ctx -> {
                    // A project holding only an instance of not_written is built, serialized and
                    // loaded. The instance's menu actions are then collected from the builder
                    // without opening a menu.
                    var editor = openPlain(ctx);
                    var missing = named(new FXInstanceObject(fx("not_written")), "not_written");
                    var data = new FX();
                    data.getFxData().objects().add(missing);
                    var project = new FXProject();
                    project.getFx().deserializeNBT(
                            Platform.getFrozenRegistry(), data.serializeNBT(Platform.getFrozenRegistry()));
                    editor.closeCurrentProject(false, null);
                    editor.loadProject(project, null);
                    var instance = instanceNamed(ctx, "not_written");
                    ctx.require("the instance", instance != null);
                    var menu = TreeBuilder.Menu.start();
                    FXInstanceInspector.instanceActions(editor, instance, menu, UnaryOperator.identity());
                    var enabled = new LinkedHashMap<String, Boolean>();
                    // A menu leaf counts as enabled when it has an action and that action is not
                    // TreeBuilder.Menu.DISABLED. Leaves are keyed by translation key where they
                    // have one, else by their shown text.
                    for (TreeNode<Pair<IGuiTexture, Component>, Runnable> leaf : menu.build().getChildren()) {
                        Component name = leaf.getKey().right();
                        // a translated label is keyed by its translation key
                        String key = name.getContents() instanceof TranslatableContents translatable
                                ? translatable.getKey() : name.getString();
                        enabled.put(key,
                                leaf.getContent() != null && leaf.getContent() != TreeBuilder.Menu.DISABLED);
                    }
                    // Map.equals compares the entries regardless of order, so the LinkedHashMap
                    // built above matches Map.of if all four keys and flags agree.
                    ctx.check("open source and replace are offered, overrides and revert all are not",
                            enabled.equals(Map.of(
                                    "photon.fx_instance.open_source", true,
                                    "photon.fx_instance.overrides", false,
                                    "photon.fx_instance.revert_all", false,
                                    "photon.fx_instance.replace", true)),
                            "two of four", enabled);
                }));

        // ---- an .fx is placed by the id its path gives ---------------------------------

        s.group("an .fx is placed by the id its path gives",
                g -> g.step("whatever folder holds the assets", ctx -> {
                    // The path is made absolute from the working directory so that idOf sees
                    // folders above assets; each case is a relative path under it.
                    var root = new File("pack-root").getAbsoluteFile();
                    var cases = new LinkedHashMap<String, String>();
                    // a pack folder above 'assets'
                    cases.put("resourcepacks/pack/assets/ns/fx/a/b.fx", "ns:a/b");
                    // a folder that happens to be named fx inside the fx folder
                    cases.put("assets/ns/fx/fx/c.fx", "ns:fx/c");
                    // an upper-case name, as far as an id may hold it
                    var upper = Identifier.tryBuild("ns", "MyFx");
                    // Identifier.tryBuild gives null when the path may not hold that name, and the
                    // expectation follows it, so the case passes either way the id rules decide.
                    cases.put("assets/ns/fx/MyFx.fx", upper == null ? null : upper.toString());
                    // a folder that is not fx is not an effect
                    cases.put("assets/ns/textures/d.fx", null);
                    // Each case compares the id's string form with the expectation, treating a
                    // null id as a null string, so paths that yield no id are checked too.
                    cases.forEach((path, expected) -> {
                        var got = FXInstanceEditing.idOf(new File(root, path));
                        ctx.check(path, Objects.equals(expected, got == null ? null : got.toString()), expected, got);
                    });
                    // a name that is no id is still under an fx folder, though it has no id
                    ctx.check("a name no id can have is still under an fx folder, so it is told it is no id",
                            FXInstanceEditing.isUnderFxFolder(new File(root, "assets/ns/fx/My Fx.fx"))
                                    && FXInstanceEditing.idOf(new File(root, "assets/ns/fx/My Fx.fx")) == null,
                            true, false);
                    ctx.check("a texture folder is not", !FXInstanceEditing.isUnderFxFolder(
                            new File(root, "assets/ns/textures/d.fx")), false, true);
                }));

        // ---- and the fixtures are deleted ----------------------------------------------

        s.teardown("close the project and delete the fixtures", ctx -> {
            // Clears the shared clipboard, which would otherwise hold copies between scenarios,
            // and closes any dialog left open. The editor may already be gone, so it is queried
            // before editor(ctx) is called.
            ClipboardManager.INSTANCE.clear();
            closeDialogs(ctx);
            FXEditor editor = ctx.query().type(FXEditor.class).list().isEmpty() ? null : editor(ctx);
            if (editor != null) editor.closeCurrentProject(false, null);
            // ROOT rather than dir is deleted, so fixtures from every run go, not just this run's.
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            FXHelper.clearCache();
        });
    }

    /**
     * writes the fixtures out the way the editor's save writes a project's FX, and
     * drops whatever the reader had cached before them
     */
    private static void writeFixtures(TestContext ctx) {
        // unique to the run, under the folder the teardown deletes
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xFF_FFFFL, 36);
        // The cache is cleared before writing, so no effect read under an earlier folder or
        // earlier contents is served for the new files.
        FXHelper.clearCache();
        try {
            // Both durations start at 40; the on-disk rewrite later calls writeBase(300, 25).
            writeBase(40, 40);
            writeStruct(false);
            writeWrap("wrap", false);
            writeWrap("wrap_flat", false);
            writeWrap("wrap_boxed", true);
            writeGhosted();
            // its control clip runs 60 ticks, longer than its emitter's 40, which is
            // what says whose timeline a new clip should cover
            var otherEmitter = emitter("o_emit", 40);
            // The activator is bound to o_emit's own id, since in the source o_emit carries its
            // fixed id, not a derived one.
            var activator = PhotonTrackTypes.ACTIVATOR.create().targetId(otherEmitter.id());
            activator.clips().add(new Clip(0, 60, 1));
            write("other", List.of(otherEmitter), List.of(activator));
        } catch (IOException e) {
            ctx.require("the fixtures were written: " + e, false);
        }
    }

    /**
     * `base` is two particle emitters and a group holding an emitter, so it has two
     * levels
     */
    private static void writeBase(int emitDuration, int lateDuration) throws IOException {
        // The child's parent is set by id only; the group is not told about its child. The parent
        // and child link is carried by the saved parent id.
        var group = named(new EmptyFXObject(), "b_group");
        var child = emitter("b_child", 40);
        child.transform()._setInternalParentID(group.id());
        // The list order b_emit, b_late, b_group, b_child is the order in which the source lists
        // its objects.
        write("base", List.of(emitter("b_emit", emitDuration), emitter("b_late", lateDuration), group, child));
    }

    /**
     * `struct` first holds s_kept and s_lone in s_group beside s_top; restructured,
     * s_group is gone and s_top holds s_new and s_kept
     */
    private static void writeStruct(boolean swapped) throws IOException {
        // s_kept keeps one id in both layouts, so the refresh can tell it was kept, while s_group
        // and s_lone exist only in the first layout and s_new only in the second.
        var kept = emitter("s_kept", 40);
        var top = named(new EmptyFXObject(), "s_top");
        if (!swapped) {
            var group = named(new EmptyFXObject(), "s_group");
            var lone = emitter("s_lone", 40);
            kept.transform()._setInternalParentID(group.id());
            lone.transform()._setInternalParentID(group.id());
            write("struct", List.of(group, kept, lone, top));
        } else {
            // s_new is listed before s_kept in the second layout, which is the order the
            // restructure check expects under s_top: s_new at index 0 and s_kept at 1.
            var added = emitter("s_new", 40);
            added.transform()._setInternalParentID(top.id());
            kept.transform()._setInternalParentID(top.id());
            write("struct", List.of(top, added, kept));
        }
    }

    /**
     * two emitters side by side, or with w_kept wrapped in a new group w_box
     */
    private static void writeWrap(String name, boolean grouped) throws IOException {
        // w_kept and w_side have the same ids whether grouped or not, so a rewrite changes only
        // whether w_box exists and holds w_kept.
        var kept = emitter("w_kept", 40);
        var side = emitter("w_side", 40);
        if (!grouped) {
            write(name, List.of(kept, side));
            return;
        }
        var group = named(new EmptyFXObject(), "w_box");
        kept.transform()._setInternalParentID(group.id());
        write(name, List.of(group, kept, side));
    }

    /**
     * one object of a type this game lacks, holding g_child, plus another emitter:
     * the object must fail to build without taking the child with it
     */
    private static void writeGhosted() throws IOException {
        // g_child is serialized normally, but its parent id names an object the FX never holds.
        var child = emitter("g_child", 40);
        // hung under the id of the object that cannot be built
        child.transform()._setInternalParentID(id("ghost"));
        var fx = new FX();
        fx.getFxData().objects().addAll(List.of(child, emitter("g_top", 40)));
        var root = fx.serializeNBT(Platform.getFrozenRegistry());
        // an object of a type this game does not know, built by hand
        var transformTag = new CompoundTag();
        transformTag.putString("id", id("ghost").toString());
        var children = new ListTag();
        children.add(StringTag.valueOf(id("g_child").toString()));
        transformTag.put("_childrenId", children);
        var data = new CompoundTag();
        data.putString("name", "ghost");
        data.put("transform", transformTag);
        var ghost = new CompoundTag();
        ghost.putString("type", "uitest_no_such_object");
        ghost.put("data", data);
        root.getCompoundOrEmpty("fxData").getListOrEmpty("fxObjects").addTag(0, ghost);
        // The version is written as write() does, and the file goes into the same folder in the
        // same compressed NBT form.
        root.putInt("version", FXProject.VERSION);
        var file = new File(fixtureDir(), "ghosted.fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(root, file.toPath());
    }

    /**
     * writes an effect the way the editor's save writes an FX: the data, plus the
     * version, on disk in the compressed form
     */
    private static void write(String name, List<? extends IFXObject> objects) throws IOException {
        // Overload for effects without a timeline: an empty track list.
        write(name, objects, List.of());
    }

    /**
     * The objects and tracks are serialized through an FX with the frozen registry, stamped with
     * FXProject.VERSION and written compressed. The folder is created first, so the first write of
     * a run works on a folder that does not exist yet.
     */
    private static void write(String name, List<? extends IFXObject> objects, List<Track> tracks) throws IOException {
        var fx = new FX();
        fx.getFxData().objects().addAll(objects);
        fx.getFxData().timeline().tracks().addAll(tracks);
        var root = fx.serializeNBT(Platform.getFrozenRegistry());
        root.putInt("version", FXProject.VERSION);
        var file = new File(fixtureDir(), name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(root, file.toPath());
    }

    // ---- setup ----------------------------------------------------------------------------------

    private static void loadProject(TestContext ctx) {
        // Plain is made with named(), so its id is id("Plain") on every load; the saved record
        // later refers to it by that id.
        var project = new FXProject();
        project.getFx().getFxData().objects().add(named(new EmptyFXObject(), "Plain"));
        var editor = editor(ctx);
        editor.loadProject(project, null);
        // The editor is also stored in the context as "editor"; the helpers below find it again
        // through the query each time instead.
        ctx.put("editor", editor);
        // The root node is expanded so Plain's row is visible at once; requireNonNull throws if
        // the hierarchy has no root node after loading.
        editor.hierarchyView.treeList.expandNode(Objects.requireNonNull(editor.hierarchyView.getRootNode()));
    }

    /**
     * closes the current project and loads the plain one in its place
     */
    private static FXEditor openPlain(TestContext ctx) {
        // Closing first means the plain project replaces whatever an earlier group left open
        // instead of sitting beside it.
        var editor = editor(ctx);
        editor.closeCurrentProject(false, null);
        loadProject(ctx);
        return editor;
    }

    // ---- select and act --------------------------------------------------------------------------

    @Nullable
    private static IFXObject wrapPlaced(TestContext ctx, String name) {
        // Derives a wrap object's placed id from the "wrap" instance stored in the context, for
        // example id("w_box") combined with the instance's id. It is null when the instance does
        // not place that object.
        return editor(ctx).runtime.objects.get(InstanceIds.xor(((FXInstanceObject) ctx.get("wrap")).id(), id(name)));
    }

    /**
     * Checks that w_kept stays a single object through rewrites, undo and redo: the runtime maps
     * its id to the stored object, the tree holds exactly one object with that id, and no id
     * appears twice in the effect. The expected parent depends on grouped: w_box when true, the
     * instance itself when false, in which case w_box must not exist. The child lists are checked
     * again after moving w_side to the front, so a reorder cannot desync them either.
     */
    private static void checkWrapped(TestContext ctx, boolean grouped) {
        var instance = (FXInstanceObject) ctx.get("wrap");
        var kept = (IFXObject) ctx.get("wrapKept");
        var editor = editor(ctx);
        ctx.check("the runtime knows w_kept as the same object", editor.runtime.objects.get(kept.id()) == kept, "the same", "a copy");
        // every object of the tree with w_kept's id
        var inTree = new ArrayList<IFXObject>();
        // executeAll visits the instance and everything under it, so a duplicate of w_kept
        // anywhere in the subtree is counted.
        instance.executeAll(o -> {
            if (o instanceof IFXObject object && object.id().equals(kept.id())) inTree.add(object);
        });
        ctx.check("once in the hierarchy", inTree.size() == 1 && inTree.getFirst() == kept, 1, inTree.size());
        ctx.check("once in the effect", distinctObjects(ctx), "distinct", editor.runtime.fxData.objects().size());

        var box = wrapPlaced(ctx, "w_box");
        var parent = grouped ? box : instance;
        ctx.check(grouped ? "in w_box" : "at the top",
                parent != null && kept.transform().parent() == parent.transform(),
                grouped ? "w_box" : "the instance", kept.transform().parent());
        if (!grouped) ctx.check("w_box is gone", box == null, "gone", "there");
        ctx.check("every transform lists the children it has", misaligned(instance).isEmpty(), List.of(), misaligned(instance));
        // and still does after a reorder
        var side = wrapPlaced(ctx, "w_side");
        if (side != null) side.transform().setSiblingIndex(0);
        ctx.check("and still does after a reorder", misaligned(instance).isEmpty(), List.of(), misaligned(instance));
    }

    @Nullable
    private static IFXObject structPlaced(TestContext ctx, String name) {
        // Same derivation as wrapPlaced, through the "struct" instance.
        return editor(ctx).runtime.objects.get(InstanceIds.xor(((FXInstanceObject) ctx.get("struct")).id(), id(name)));
    }

    /**
     * Only feeds the failure message of the ordering check, listing the children's names in order.
     */
    private static List<String> childNames(IFXObject parent) {
        return parent.transform().children().stream()
                .map(t -> ((IFXObject) t.sceneObject()).getName()).toList();
    }

    /**
     * Returns the names of the objects under root whose transform's live child list differs from
     * the child ids it would save. The comparison uses List.equals, so the same ids in another
     * order count as misaligned; an empty list means every transform agrees.
     */
    private static List<String> misaligned(IFXObject root) {
        var out = new ArrayList<String>();
        root.executeAll(o -> {
            // the children a transform holds must match the child ids it saves
            var t = o.transform();
            var internal = t.children().stream().map(c -> (UUID) c.id()).toList();
            if (!internal.equals(t._getInternalChildID())) out.add(((IFXObject) o).getName());
        });
        return out;
    }

    /**
     * Compares the number of distinct ids with the list's size: for example five objects whose ids
     * hold one duplicate give 4 against 5, and the check fails.
     */
    private static boolean distinctObjects(TestContext ctx) {
        var objects = editor(ctx).runtime.fxData.objects();
        return objects.stream().map(ISceneObject::id)
                .distinct().count() == objects.size();
    }

    /**
     * Reads the history view's private stack by field name through the context. The raw Stack cast
     * works for both stacks regardless of element type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static int stackSize(TestContext ctx, String field) {
        return ((Stack) ctx.getField(editor(ctx).historyView, field)).size();
    }

    /**
     * Every helper goes through this query on each call rather than keeping a reference, so it
     * keeps working after the screen or editor is rebuilt.
     */
    private static FXEditor editor(TestContext ctx) { return ctx.query().type(FXEditor.class).one().as(FXEditor.class); }
    private static AssetBrowser browser(TestContext ctx) {
        return editor(ctx).resourceView.getAssetBrowser();
    }

    /**
     * the asset browser's entry for one of the fixtures, looked up anew each time
     */
    @Nullable
    private static UIElement entry(TestContext ctx, String name) {
        // Reads the browser's private map of entries by File. A lookup hits only if the browser
        // keyed the entry with a File of the same path as fixtureDir()/name.fx; it gives null
        // until the listing has been built.
        @SuppressWarnings("unchecked")
        var entries = (Map<File, UIElement>) ctx.getField(browser(ctx), "entryUIs");
        return entries.get(new File(fixtureDir(), name + ".fx"));
    }

    /**
     * an instance found by its name rather than its id, since a drop gives it an id
     * of its own
     */
    @Nullable
    private static FXInstanceObject instanceNamed(TestContext ctx, String name) {
        // Returns the first match in the runtime's object map, or null when no runtime exists, for
        // example right after a project is closed.
        FXRuntime runtime = editor(ctx).runtime;
        if (runtime == null) return null;
        return runtime.objects.values().stream()
                .filter(o -> o instanceof FXInstanceObject && name.equals(o.getName()))
                .map(o -> (FXInstanceObject) o).findFirst().orElse(null);
    }

    /**
     * Whatever the most recent group stored as "instance". Several groups replace it, and
     * placedObject and emitter follow it.
     */
    private static FXInstanceObject instance(TestContext ctx) { return (FXInstanceObject) ctx.get("instance"); }

    @Nullable
    private static IFXObject placedObject(TestContext ctx, UUID sourceId) {
        // Null when the stored instance does not place that source object, for example after a
        // removal, or after Replace moves it to another source.
        return editor(ctx).runtime.objects.get(InstanceIds.xor(instance(ctx).id(), sourceId));
    }

    private static ParticleEmitter emitter(TestContext ctx) {
        return (ParticleEmitter) placedObject(ctx, B_EMIT);
    }

    /**
     * Throws if no object named Plain exists. Since Plain is matched by name, Plain can only be
     * found this way while its name is still "Plain".
     */
    private static IFXObject plain(TestContext ctx) {
        // looked up fresh every time, since loading and undo may replace it
        return editor(ctx).runtime.objects.values().stream()
                .filter(o -> "Plain".equals(o.getName())).findFirst().orElseThrow();
    }

    /**
     * Picks the first Configurator inside the inspector whose source field is named duration;
     * List.getFirst throws when there is none, such as before the inspector shows an emitter.
     */
    private static Configurator durationRow(TestContext ctx) {
        var editor = editor(ctx);
        // only the row inside the inspector counts
        return (Configurator) ctx.query().type(Configurator.class)
                .where(ref -> ref instanceof Configurator c && c.getSourceField() != null
                        && c.getSourceField().getName().equals("duration")
                        && isInside(c, editor.inspectorView))
                .list().getFirst().as(Configurator.class);
    }

    /**
     * The first text field inside the duration row; it throws when the row has none.
     */
    private static UIElement durationField(TestContext ctx) {
        var row = durationRow(ctx);
        return ctx.query().type(TextField.class).where(f -> isInside(f, row)).list().getFirst().element();
    }

    /**
     * expands the object's node and the nodes of its children, so two levels of rows
     * are shown
     */
    private static void expand(TestContext ctx, IFXObject root) {
        // expandNodeAlongPath opens the ancestors so the node's row exists, then the node itself
        // and each direct child's node are opened. Children without a node yet are skipped.
        var tree = editor(ctx).hierarchyView.treeList;
        var node = nodeOf(ctx, root);
        if (node != null) tree.expandNodeAlongPath(node);
        if (node != null) tree.expandNode(node);
        for (var t : root.transform().children()) {
            var child = nodeOf(ctx, (IFXObject) t.sceneObject());
            if (child != null) tree.expandNode(child);
        }
    }

    @Nullable
    private static FXObjectTreeNode nodeOf(TestContext ctx, IFXObject target) {
        // Descends from the root, at each level taking the child whose object is the target or an
        // ancestor of it. It returns null as soon as a level has no such child, for example when
        // the rows are not built yet.
        FXObjectTreeNode node = editor(ctx).hierarchyView.getRootNode();
        // walks down the branch whose object is the target or one of its ancestors
        while (node != null && node.getKey() != target) {
            node = (FXObjectTreeNode) node.getChildren().stream()
                    .filter(child -> child.getKey() == target || target.transform().isInheritedParent(child.getKey().transform()))
                    .findFirst().orElse(null);
        }
        return node;
    }

    /**
     * the sizes of the undo and redo stacks, for the log
     */
    private static String describeHistory(TestContext ctx) {
        // Any failure in reading the fields is turned into text starting with "? ", so logging the
        // history can never fail a step.
        try {
            @SuppressWarnings("rawtypes")
            var undo = (Stack) ctx.getField(editor(ctx).historyView, "undoStack");
            Object redo = null;
            @SuppressWarnings("rawtypes")
            var redoStack = (Stack) ctx.getField(editor(ctx).historyView, "redoStack");
            redo = redoStack.size();
            return undo.size() + " undo / redo " + redo;
        } catch (Exception ex) {
            return "? " + ex;
        }
    }

    // ---- playback --------------------------------------------------------------------------------

    /**
     * tags the hierarchy and focuses it, so the undo and redo shortcuts act on the
     * effect
     */
    private static void focusHierarchy(ScenarioBuilder s) {
        // The hierarchy gets an id before focusing, since focus is given by selector.
        s.step("tag the hierarchy", ctx -> editor(ctx).hierarchyView.setId("fx-hierarchy"));
        s.focus("#fx-hierarchy");
    }

    // ---- input ------------------------------------------------------------------------------------
    // Every input is made on a point computed on the frame it fires, from an id or a bound.

    private static void chord(ScenarioBuilder s, int key) {
        // the key with ctrl held
        s.key(key, 2).frames(2);
    }

    /**
     * clicks a row of the hierarchy, found by the name it shows
     */
    private static void clickRow(ScenarioBuilder s, String name) {
        // The row id is derived from the name, lower-cased and with spaces turned into dashes, so
        // "Plain" gives row-plain and "b_emit" gives row-b_emit. rowLabel returning null would
        // throw here when the row is not shown.
        var id = "row-" + name.toLowerCase().replace(' ', '-');
        s.step("find the " + name + " row", ctx -> rowLabel(ctx, name).setId(id));
        s.click("#" + id);
        s.frames(1);
    }

    /**
     * The right click lands on the centre of the row label, computed on the frame it fires.
     */
    private static void rightClickRow(ScenarioBuilder s, String name) {
        rightClickOn(s, "the " + name + " row", ctx -> centreOf(rowLabel(ctx, name)));
    }

    /**
     * Button 1 is GLFW's right mouse button; clickOn passes it to both the press and the release.
     */
    private static void rightClickOn(ScenarioBuilder s, String description,
                                     Function<TestContext, float[]> point) {
        clickOn(s, description + " with the right button", 1, point);
    }

    /**
     * A missing entry fails the hover step through require, so the press and release do not fire
     * on a stale point.
     */
    private static void clickMenu(ScenarioBuilder s, String label) {
        // found on the frame it is clicked, since the menu may have moved
        clickOn(s, "'" + label + "' in the menu", 0, ctx -> {
            var item = menuEntry(ctx, label);
            ctx.require("a menu entry '" + label + "'", item != null);
            return centreOf(item);
        });
    }

    /**
     * hovers, presses and releases at a point computed when the hover step runs
     */
    private static void clickOn(ScenarioBuilder s, String description, int button,
                                Function<TestContext, float[]> point) {
        // The point is computed once, on the hover step, and kept in the context under "clickAt".
        // The press and release on the following steps reuse it, so all three act on the same spot
        // even if the layout changes meanwhile.
        s.step("hover " + description, ctx -> {
            var at = (float[]) ctx.put("clickAt", point.apply(ctx));
            ctx.input().moveTo(at[0], at[1]);
        });
        s.step("press " + description, ctx -> {
            var at = (float[]) ctx.get("clickAt");
            ctx.input().mouseDown(at[0], at[1], button);
        });
        s.step("release " + description, ctx -> {
            var at = (float[]) ctx.get("clickAt");
            ctx.input().mouseUp(at[0], at[1], button);
        });
    }

    /**
     * a point inside the hierarchy below any row
     */
    private static float[] emptyHierarchySpot(TestContext ctx) {
        // Takes the horizontal middle, 10 units above the hierarchy's bottom edge; for example
        // bounds at (0, 50) of 200 by 300 give (100, 340).
        var rect = ElementBounds.of(editor(ctx).hierarchyView);
        return new float[]{rect.x() + rect.width() * 0.5f, rect.y() + rect.height() - 10};
    }

    /**
     * a left button drag: press at the start, a small nudge, several moves towards
     * the end, a settle, then the release
     */
    private static void dragPoints(ScenarioBuilder s, String label,
                                   Function<TestContext, float[]> from,
                                   Function<TestContext, float[]> to) {
        // The two arrays are filled by the aim step and read by every later step through the
        // lambdas, so the drag's path is fixed on the frame it starts.
        float[] start = new float[2];
        float[] end = new float[2];
        s.step(label + " :aim", ctx -> {
            System.arraycopy(from.apply(ctx), 0, start, 0, 2);
            System.arraycopy(to.apply(ctx), 0, end, 0, 2);
            ctx.input().moveTo(start[0], start[1]);
        });
        s.step(label + " :press", ctx -> ctx.input().mouseDown(start[0], start[1], 0));
        s.step(label + " :nudge", ctx -> ctx.input().dragTo(start[0] + 1, start[1] + 1, 0));
        // Each move goes a fraction of the way from start to end. For example from (10, 10) to
        // (110, 210): 0.35 gives (45, 80), 0.75 gives (85, 160) and 1 gives (110, 210). The settle
        // then moves one unit right before the release at the end point.
        for (float frac : new float[]{0.35f, 0.75f, 1f}) {
            s.step(label + " :move " + frac,
                    ctx -> ctx.input().dragTo(start[0] + (end[0] - start[0]) * frac,
                            start[1] + (end[1] - start[1]) * frac, 0));
        }
        s.step(label + " :settle", ctx -> ctx.input().dragTo(end[0] + 1, end[1], 0));
        s.step(label + " :drop", ctx -> ctx.input().mouseUp(end[0], end[1], 0));
    }

    /**
     * The centre of the element's bounds as read on this frame.
     */
    private static float[] centreOf(UIElement element) {
        var rect = ElementBounds.of(element);
        return new float[]{rect.centerX(), rect.centerY()};
    }

    // ---- elements ------------------------------------------------------------------------------------

    /**
     * the label of a hierarchy row, found by the text it shows
     */
    @Nullable
    private static UIElement rowLabel(TestContext ctx, String name) {
        // Only text elements inside the hierarchy view count, so an inspector or menu label with
        // the same text is not taken for a row. It gives null if none is shown.
        FXHierarchyView hierarchy = editor(ctx).hierarchyView;
        var found = ctx.query().type(TextElement.class).withText(name)
                .where(element -> isInside(element, hierarchy)).list();
        return found.isEmpty() ? null : found.getFirst().element();
    }

    /**
     * the visible menu entry that has this text
     */
    @Nullable
    private static UIElement menuEntry(TestContext ctx, String text) {
        // Only visible text elements whose text equals the label exactly and that sit inside a
        // Menu match, so a row or inspector label with the same text is passed over.
        return ctx.query().type(TextElement.class).visible().list().stream()
                .filter(ref -> text.equals(ref.text()))
                .map(ElementRef::element)
                .filter(element -> element.getFirstAncestorOfType(Menu.class) != null)
                .findFirst().orElse(null);
    }

    /**
     * For each visible button, every text element is searched for one inside it with the exact
     * text. The last such button in query order is returned; it throws if none matches.
     */
    private static Button buttonWithText(
            TestContext ctx, String text) {
        // the last visible button holding the text
        return (Button) ctx.query()
                .type(Button.class).visible().list().stream()
                .map(ElementRef::element)
                .filter(button -> ctx.query().type(TextElement.class).list().stream()
                        .anyMatch(label -> isInside(label.element(), button)
                                && text.equals(label.text())))
                .reduce((a, b) -> b).orElseThrow();
    }

    /**
     * the button nearest to the text inside a dialog, searching its ancestors
     * outwards
     */
    @Nullable
    private static UIElement buttonInDialogNear(TestContext ctx, String text) {
        // Only the first text element with this exact text that sits in a dialog is tried; if no
        // ancestor of it holds a button, null is returned without looking at later matches.
        for (var ref : ctx.query().type(TextElement.class).list()) {
            if (!text.equals(ref.text())) continue;
            var line = ref.element();
            if (line.getFirstAncestorOfType(Dialog.class) == null) continue;
            var buttons = ctx.query().type(Button.class).list().stream()
                    .map(ElementRef::element).toList();
            UIElement parent = line.getParent();
            while (parent != null) {
                for (var button : buttons) {
                    if (isInside(button, parent)) return button;
                }
                parent = parent.getParent();
            }
            return null;
        }
        return null;
    }

    /**
     * The list is copied before the loop, so closing one dialog cannot alter the query result
     * being iterated.
     */
    private static void closeDialogs(TestContext ctx) {
        // copied out, since closing a dialog changes what the query holds
        for (var ref : new ArrayList<>(ctx.query().type(Dialog.class).list())) {
            ((Dialog) ref.element()).close();
        }
    }

    /**
     * the elements of open dialogs that stick out of the dialog's overlay sideways
     */
    private static List<String> overflowing(TestContext ctx) {
        // Each open dialog is checked against its own overlay's left and right edges; the returned
        // text describes every element that sticks out.
        var found = new ArrayList<String>();
        for (var ref : ctx.query().type(Dialog.class).list()) {
            var box = ((Dialog) ref.as(Dialog.class)).overlay;
            collectOverflow(box, box.getPositionX(), box.getPositionX() + box.getSizeWidth(), found);
        }
        return found;
    }

    /**
     * Every descendant is compared with the same left and right bounds, and the search goes on
     * below a child that already sticks out, so its overflowing children are listed too. The 0.5
     * slack lets rounding pass: with bounds 100..300, a child spanning 99.6..300.4 is accepted,
     * while one starting at 99.4 is reported.
     */
    private static void collectOverflow(UIElement element, float left, float right, List<String> out) {
        for (var child : element.getChildren()) {
            if (child.getPositionX() < left - 0.5f
                    || child.getPositionX() + child.getSizeWidth() > right + 0.5f) {
                out.add("%s at %.0f..%.0f outside %.0f..%.0f".formatted(child.getClass().getSimpleName(),
                        child.getPositionX(), child.getPositionX() + child.getSizeWidth(), left, right));
            }
            collectOverflow(child, left, right, out);
        }
    }

    /**
     * Descends through every level, so buttons nested anywhere inside the header are found.
     * String.valueOf turns a button without an id into the text "null".
     */
    private static void collectButtons(UIElement root, List<String> ids) {
        for (var child : root.getChildren()) {
            if (child instanceof Button button) ids.add(String.valueOf(button.getId()));
            collectButtons(child, ids);
        }
    }

    /**
     * The element counts as inside itself, because the walk starts with it.
     */
    private static boolean isInside(UIElement element, UIElement ancestor) {
        for (UIElement e = element; e != null; e = e.getParent()) {
            if (e == ancestor) return true;
        }
        return false;
    }

    // ---- teardown helpers ------------------------------------------------------------------------------

    /**
     * deletes a directory, bottom-up: a directory may only be removed once it is
     * empty, which is what sorting the deepest paths first makes true
     */
    private static void deleteTree(File root) {
        // A missing folder is a no-op. Reverse order puts each path before its parent, since a
        // parent is a prefix of its children: a, a/b, a/b/c.fx are deleted as c.fx, b, a. Failed
        // deletes are ignored.
        if (!root.exists()) return;
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // best effort
        }
    }
}
