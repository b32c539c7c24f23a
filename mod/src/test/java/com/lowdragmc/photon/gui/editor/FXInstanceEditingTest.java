/*
 * Tests FX instances in the editor: one effect is exported as photon:<name> and then placed into
 * another project through the asset browser or the hierarchy. The values inside a placed instance
 * can be overridden, saved, reverted and listed, and a changed source file refreshes what was
 * placed. Placing an effect into itself is refused, and so is exporting under an id the project
 * already places. All input goes through EditorTest's helpers, and each test begins with a new
 * project and the asset browser opened at LDLib2's assets directory.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static com.lowdragmc.photon.gui.editor.EditorTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** FX instances in the editor: placing one from the asset browser, overriding, saving, reverting, and the rules. */
public class FXInstanceEditingTest {
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
        // EditorTest's helpers read EditorTest.mc, so it is set here as well, whether or not
        // EditorTest's own boot has run.
        EditorTest.mc = mc;
    }

    @BeforeEach
    void openWithANewProject() {
        console("/photon_editor");
        assertInstanceOf(ModularUIScreen.class, mc.screen);
        newProject();
        // The asset browser starts at the assets directory, where exported effects are written.
        editor().resourceView.getAssetBrowser().openDirectory(LDLib2.getAssetsDir());
    }

    static void newProject() {
        click("File");
        click("New Project");
    }

    /** Exports the open project as assets/photon/fx/{name}.fx. */
    static void exportFx(String name) {
        click("File");
        click("Export");
        click("Export FX");
        console("type " + name);
        click("Confirm");
    }

    /** A new effect with a collider (radius 0.5) and an empty object, exported as photon:{name}. */
    static void source(String name) {
        // The collider gets the default radius 0.5 and the empty sits beside it, both under the
        // root.
        addObject("root", "Collider");
        addObject("root", "Empty");
        exportFx(name);
    }

    static void doubleClick(String text) {
        // Two clicks on the same element form the double click that opens a directory.
        var element = find(text);
        click(element, 0);
        click(element, 0);
    }

    /** Places photon:{name} under the root through the asset browser's menu of assets/photon/fx/{name}.fx. */
    static void place(String name) {
        editor().resourceView.getAssetBrowser().openDirectory(LDLib2.getAssetsDir());
        doubleClick("photon/");
        doubleClick("fx/");
        // Right-clicks the file to open its menu.
        click(find(name + ".fx"), 1);
        click("Add as FX Instance");
    }

    /** Shows the placed objects under a hierarchy row. */
    static void expand(String row) {
        // The expand toggle is the first child of the row's parent.
        UIElement toggle = find(row).getParent().getChildren().getFirst();
        click(toggle, 0);
    }

    static void setRadius(String value) {
        click(row("ColliderConfig.radius").field, 0);
        console("type " + value);
        console("key enter");
    }

    @Test
    void anOverriddenValueIsSavedAndRevertAllTakesItBack() {
        // Exports the source, then starts a fresh project to place it in.
        source("inst_src");
        newProject();
        place("inst_src");
        expand("inst_src");
        click("collider");
        // find throws when the text is absent, so this line serves as the assertion.
        find("Placed by inst_src [photon:inst_src]");
        setRadius("0.8");
        console("tick 1");
        // The radius row shows it overrides the source's value.
        assertTrue(row("ColliderConfig.radius").isOverridden());

        File saved = new File(LDLib2.getAssetsDir(), "inst_scene.fxproj");
        click("File");
        click("Save As...");
        console("type inst_scene");
        click("Confirm");
        click("File");
        click("Close Project");
        click("File");
        click("Open...");
        click("inst_scene.fxproj");
        click("Confirm");
        assertEquals(saved, editor().getCurrentProjectFile());
        assertEquals(0.8f, radius("collider"));

        click("inst_src");
        click(find("FX Instance [photon:inst_src]"), 1);
        // Revert All restores the source's 0.5; undo brings the override 0.8 back.
        click("Revert All");
        assertEquals(0.5f, radius("collider"));
        console("key z ctrl");
        assertEquals(0.8f, radius("collider"));
    }

    @Test
    void anEffectIsPlacedByDroppingItsFileOnTheHierarchyOrByPickingIt() {
        source("inst_dropped");
        newProject();
        editor().resourceView.getAssetBrowser().openDirectory(LDLib2.getAssetsDir());
        doubleClick("photon/");
        doubleClick("fx/");
        var file = find("inst_dropped.fx");
        var root = find("root");
        // Dropping the file on the root places one instance; the dialog below places a second, and
        // the count of 2 covers both routes.
        console("drag " + (file.getPositionX() + 10) + " " + (file.getPositionY() + 5) + " " + (root.getPositionX() + 10) + " " + (root.getPositionY() + 5));
        click(find("root"), 1);
        click("Add FX Instance...");
        console("type inst_dropped");
        console("key enter");
        click("photon:inst_dropped");
        click("Confirm");
        assertEquals(2, editor().runtime.objects.values().stream()
                .filter(o -> o instanceof FXInstanceObject instance && "photon:inst_dropped".equals(String.valueOf(instance.getFx()))).count());
    }

    @Test
    void anEffectIsNotPlacedIntoItselfNorExportedWhereItIsPlaced() {
        source("inst_self");
        // This project is inst_self itself, so placing it is refused with a dialog and no instance
        // is added.
        place("inst_self");
        find("photon:inst_self cannot be placed here: it reaches this effect through photon:inst_self");
        click("Confirm");
        assertTrue(editor().runtime.objects.values().stream().noneMatch(FXInstanceObject.class::isInstance));

        newProject();
        place("inst_self");
        // In a new project that places inst_self, exporting under that same id is refused.
        exportFx("inst_self");
        find("Cannot export as photon:inst_self: this effect places it through photon:inst_self");
        click("Confirm");
    }

    @Test
    void aChangedSourceRefreshesThePlacedObjects() throws IOException {
        source("inst_changing");
        newProject();
        place("inst_changing");
        assertEquals(0.5f, radius("collider"));

        // another editor writes the source again with a bigger collider, and the resources are reloaded
        var file = new File(LDLib2.getAssetsDir(), "photon/fx/inst_changing.fx");
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // The exported .fx file is compressed NBT, read with no size limit.
            root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
        for (var object : root.getCompoundOrEmpty("fxData").getListOrEmpty("fxObjects")) {
            var data = ((CompoundTag) object).getCompoundOrEmpty("data");
            // Only the object named collider gets radius 2 in its config.
            if (data.getStringOr("name", "").equals("collider")) data.getCompoundOrEmpty("config").put("radius", FloatTag.valueOf(2));
        }
        NbtIo.writeCompressed(root, file.toPath());
        // Reload, then one tick, before the placed collider shows the new radius.
        console("reload");
        console("tick 1");
        assertEquals(2f, radius("collider"));
    }

    @Test
    void theOverridesDialogListsTheChangedValuesAndTheRemovedObjects() {
        source("inst_listed");
        newProject();
        place("inst_listed");
        expand("inst_listed");
        click("collider");
        setRadius("0.7");
        click(find("empty"), 1);
        click("Remove");

        click("inst_listed");
        click(find("FX Instance [photon:inst_listed]"), 1);
        click("Overrides...");
        find("Source: photon:inst_listed");
        find("collider");
        // Changed values are listed by their path under the object, indented by four spaces, and
        // removed objects are listed by name.
        find("    config/radius");
        find("Removed: empty");
    }
}
