/*
 * Stands in for another material that is named by a resource path. Each rendering, preview and
 * channel query follows that path through the material resource library, possibly across several
 * resource materials. It passes the call to the first material at the end of the chain that is not
 * a resource material. The lookup is repeated on every call and nothing is cached, so each query
 * sees the library as it is at that moment. Two instances are equal exactly when their paths are
 * equal.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.editor.resource.BuiltinPath;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.gui.editor.resource.MaterialResource;
import com.mojang.blaze3d.PrimitiveTopology;

import java.util.HashSet;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.rendertype.RenderType;

@LDLRegisterClient(name = "ui_resource_material", registry = "photon:material")
public final class UIResourceMaterial implements IMaterial {
    /**
     * Saved with the material. It can still be null, for example when set by the constructor, so
     * other code reads it through getResourcePath.
     */
    @Persisted
    private IResourcePath resourcePath = new BuiltinPath("");

    private UIResourceMaterial() {
    }

    public UIResourceMaterial(IResourcePath resourcePath) {
        // Stores the argument as given, null included; getResourcePath replaces a null with the
        // empty builtin path the first time it is read.
        this.resourcePath = resourcePath;
    }

    public IResourcePath getResourcePath() {
        if (resourcePath == null) {
            resourcePath = new BuiltinPath("");
        }
        return resourcePath;
    }

    /**
     * Internal only, the resource material -> the materials
     */
    public IMaterial getInternalMaterial() {
        // The result may itself be a resource material; getRawMaterial follows such results until
        // it reaches one that is not.
        var material = MaterialResource.INSTANCE.getResourceInstance().getResource(getResourcePath());
        return material == null ? IMaterial.MISSING : material;
    }

    /**
     * Resolves the chain: the materials -> another materials -> ... -> non resource material. A chain that comes
     * back to a path it passed resolves to the missing material.
     */
    public IMaterial getRawMaterial() {
        var passed = new HashSet<IResourcePath>();
        IMaterial material = this;
        while (material instanceof UIResourceMaterial resourceMaterial) {
            // Set membership uses the path's equals. For A → B → A, the set holds {A, B} when A
            // comes up again, add fails, and the result is MISSING; a path naming itself fails on
            // the second step.
            if (!passed.add(resourceMaterial.getResourcePath())) return IMaterial.MISSING;
            material = resourceMaterial.getInternalMaterial();
        }
        return material;
    }

    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        // This and every delegate below walk the whole chain again on each call.
        return getRawMaterial().getRenderType(setting, mode);
    }

    @Override
    public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        return getRawMaterial().getPreviewRenderType(setting, mode);
    }

    @Override
    public void preload(PreloadContext context) {
        getRawMaterial().preload(context);
    }

    @Override
    public IGuiTexture preview() {
        return getRawMaterial().preview();
    }

    @Override
    public IGuiTexture previewLive() {
        return getRawMaterial().previewLive();
    }

    @Override
    public long getUsedChannelMask() {
        return getRawMaterial().getUsedChannelMask();
    }

    @Override
    public boolean usesCustomData() {
        return getRawMaterial().usesCustomData();
    }

    @Override
    public int[] requiredCustomChannels() {
        return getRawMaterial().requiredCustomChannels();
    }

    @Nullable
    @Override
    public MaterialRenderState getPreferredRenderState() {
        return getRawMaterial().getPreferredRenderState();
    }

    @Override
    public UIResourceMaterial copy() {
        // The copy gets the same path object, not a deep copy of it.
        return new UIResourceMaterial(getResourcePath());
    }

    @Override
    public boolean equals(Object o) {
        // Uses exact class equality, and compares the same path that hashCode hashes, which keeps
        // the two consistent.
        if (o == null || getClass() != o.getClass()) return false;
        UIResourceMaterial that = (UIResourceMaterial) o;
        return Objects.equals(getResourcePath(), that.getResourcePath());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getResourcePath());
    }
}
