package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.photon.client.fx.FX;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An effect project of the editor: the effect being made and the ids it is known as (where it was exported
 * to), saved as {@code {fx: {fxData: ...}, knownAs: [...]}}.
 */
public class FXProject implements IProject {
    /** The {@code version} written at the root of exported {@code .fx} files. */
    public static final int VERSION = 1;
    public static final ProjectType TYPE = new ProjectType("photon.fx_project", ".fxproj", FXProject::new);

    private final FX fx = new FX();
    private final Set<Identifier> knownAs = new LinkedHashSet<>();

    public FX getFx() {
        return fx;
    }

    public void addKnownAs(Identifier id) {
        knownAs.add(id);
    }

    public Set<Identifier> getKnownAs() {
        return Collections.unmodifiableSet(knownAs);
    }

    @Override
    public ProjectType getProjectType() {
        return TYPE;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.put("fx", fx.serializeNBT(provider));
        var ids = new ListTag();
        for (Identifier id : knownAs) ids.add(StringTag.valueOf(id.toString()));
        tag.put("knownAs", ids);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        knownAs.clear();
        for (Tag id : tag.getListOrEmpty("knownAs")) id.asString().map(Identifier::tryParse).ifPresent(knownAs::add);
        fx.deserializeNBT(provider, tag.getCompoundOrEmpty("fx"), knownAs);
    }
}
