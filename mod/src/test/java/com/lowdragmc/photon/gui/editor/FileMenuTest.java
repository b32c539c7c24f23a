/*
 * Drives the effect editor's File menu on a client booted from the console and checks two flows:
 * exporting a saved project into an fxpack, then playing it by command after a reload, and
 * converting an old .fx file into a project. The client is booted once for the class. Each test
 * starts from the editor opened by the /photon_editor command, with a new project made through
 * File > New Project. The conversion test writes its inputs as NBT files before using the menu and
 * reads back the files the conversion produced.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.lowdragmc.photon.gui.editor.EditorTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The editor's File menu: export into an fxpack, convert an old effect file. */
public class FileMenuTest {
    /**
     * One client for every test in the class, set in boot.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
        // The static helpers imported from EditorTest read their own mc field, so it is set to
        // this client before any test calls them.
        EditorTest.mc = mc;
    }

    @BeforeEach
    void openWithANewProject() {
        console("/photon_editor");
        // Fails at once if the command did not open a ModularUIScreen, before any menu click is
        // attempted.
        assertInstanceOf(ModularUIScreen.class, mc.screen);
        click("File");
        click("New Project");
    }

    @Test
    void anEffectExportedIntoAnFxpackPlaysAfterAReload() {
        // File.delete returns true only when a pack was there to remove, so a reload is issued
        // only in that case and the stack no longer holds the old pack before this export writes a
        // new one.
        if (new File(FXPacks.getFxPacksDir(), "menu_demo.fxpack").delete()) console("reload"); // left by an earlier run
        addObject("root", "Collider");
        click("File");
        click("Save As...");
        console("type menu_spark");
        click("Confirm");

        click("File");
        click("Export");
        click("Export into fxpack");
        console("type menu_demo");
        click("Confirm");
        click("Confirm"); // the name in the pack, the project's: menu_spark
        find("Exported menu_demo:menu_spark into menu_demo.fxpack; the pack is not loaded yet. Reload the resources now?");
        click("Confirm");
        console("close");

        // The effect is played at block 20 64 20, and BlockEffectExecutor.CACHE is then read under
        // that same BlockPos; the test fails if nothing is cached there.
        console("/photon fx menu_demo:menu_spark block 20 64 20");
        var played = BlockEffectExecutor.CACHE.get(new BlockPos(20, 64, 20));
        assertNotNull(played);
        // The Collider added earlier is expected as the first object of the first cached effect's
        // runtime, under the name "collider".
        assertEquals("collider", played.getFirst().getRuntime().objects.values().iterator().next().getName());
    }

    @Test
    void anOldEffectIsConvertedWithItsLibraryResourcesUnpackedBesideTheProject() throws IOException {
        // two library files with the same name, the first referring to the second
        var library = new File(mc.gameDirectory, "resourcepacks/convert_library/assets/photon_fx/material");
        // Both library files are named glow.nbt, so unpacking them into one folder forces a
        // rename, and the file(...) reference must follow the renamed copy.
        writeLibraryFile(new File(library, "a/glow.nbt"), "texture", "file(assets/photon_fx/material/b/glow.nbt)");
        writeLibraryFile(new File(library, "b/glow.nbt"), "color", "red");
        var collider = new ColliderObject();
        collider.setName("old_collider");
        var object = collider.serializeWrapper();
        // The serialized collider's material points at the first library file, so converting it
        // has to unpack that file and the file it refers to.
        object.getCompound("data").orElseThrow().putString("material", "file(assets/photon_fx/material/a/glow.nbt)");
        var old = new CompoundTag();
        var fxData = new CompoundTag();
        fxData.put("fxObjects", new ListTag(List.of(object)));
        old.put("fxData", fxData);
        // Version 1 with a resources section; the dialog checked below reports one warning for
        // that section.
        old.putInt("version", 1);
        old.put("resources", new CompoundTag());
        var oldFile = new File(LDLib2.getAssetsDir(), "photon/fx/convert_old.fx");
        oldFile.getParentFile().mkdirs();
        NbtIo.writeCompressed(old, oldFile.toPath());
        var project = new File(LDLib2.getAssetsDir(), "convert_old.fxproj");
        // Earlier outputs are removed so the assertions see only this run's files; listFiles
        // returns null when the folder does not exist, hence the empty array.
        project.delete();
        var resources = new File(LDLib2.getAssetsDir(), "convert_old_resources");
        for (var file : resources.listFiles() == null ? new File[0] : resources.listFiles()) file.delete();
        console("reload");

        click("File");
        click("Convert FX");
        click("convert_old.fx");
        click("Confirm");
        click("Confirm"); // saved as convert_old.fxproj
        find("Converted; warnings: 1 (see the log)"); // the old export's resources section was dropped
        click("Confirm");

        assertEquals(project.getAbsoluteFile(), editor().getCurrentProjectFile().getAbsoluteFile());
        assertEquals("old_collider", object("old_collider").getName());
        // The expected names: the second library file keeps glow.nbt and the first becomes
        // glow_1.nbt.
        var second = new File(resources, "glow.nbt");
        var first = new File(resources, "glow_1.nbt");
        assertEquals("red", NbtIo.read(second.toPath()).getCompoundOrEmpty("data").getStringOr("color", ""));
        // The first copy's texture value must equal the FilePath string of the second copy, not
        // the original library path.
        assertEquals(new FilePath(second).getPathWithType(),
                NbtIo.read(first.toPath()).getCompoundOrEmpty("data").getStringOr("texture", ""), "the copy refers to the copy");
    }

    /**
     * Writes {type: "material", data: {key: value}} uncompressed and creates missing parent
     * folders; the assertions read the unpacked copies with NbtIo.read, which is also
     * uncompressed.
     */
    private static void writeLibraryFile(File file, String key, String value) throws IOException {
        var data = new CompoundTag();
        data.putString(key, value);
        var tag = new CompoundTag();
        tag.put("data", data);
        tag.putString("type", "material");
        file.getParentFile().mkdirs();
        NbtIo.write(tag, file.toPath());
    }
}
