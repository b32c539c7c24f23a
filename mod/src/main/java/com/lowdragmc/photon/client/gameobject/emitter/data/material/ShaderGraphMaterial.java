/*
 * Draws with whatever material the shader-graph runtime compiles from a graph file. It looks that
 * material up through compiled() on every call and does not cache it. Render types, previews and
 * preloading each yield null or do nothing while that lookup gives null. Only the graph path is
 * persisted, and the preferred render state is kept beside it.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.shadergraph.runtime.ShaderGraphRuntime;
import com.mojang.blaze3d.PrimitiveTopology;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.jetbrains.annotations.Nullable;

/**
 * Draws with the shader graph of a library file, as the shader-graph runtime compiles it; draws nothing while the
 * file cannot be read.
 */
@LDLRegisterClient(name = "shader_graph_material", registry = "photon:material")
public class ShaderGraphMaterial implements IMaterial, IPersistedSerializable {
    @Persisted
    private IResourcePath graph;
    /**
     * Not persisted, so it is lost when the material is saved and read back. Only copy() and
     * setRenderState carry it.
     */
    @Nullable
    private MaterialRenderState renderState;

    /**
     * Used by IMaterial.read's reflective creation, before the persisted graph is filled in.
     */
    private ShaderGraphMaterial() {
    }

    public ShaderGraphMaterial(FilePath graph) {
        this.graph = graph;
    }

    /** The render state the graph was exported with. */
    public void setRenderState(@Nullable MaterialRenderState renderState) {
        this.renderState = renderState;
    }

    @Nullable
    @Override
    public MaterialRenderState getPreferredRenderState() {
        return renderState;
    }

    @Nullable
    private IMaterial compiled() {
        // Only a FilePath graph compiles. Any other resource path, or a null graph after bare
        // construction, yields null, so callers draw nothing.
        return graph instanceof FilePath file ? ShaderGraphRuntime.compiled(file) : null;
    }

    @Nullable
    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        var compiled = compiled();
        return compiled == null ? null : compiled.getRenderType(setting, mode);
    }

    @Nullable
    @Override
    public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        var compiled = compiled();
        return compiled == null ? null : compiled.getPreviewRenderType(setting, mode);
    }

    @Override
    public void preload(PreloadContext context) {
        var compiled = compiled();
        if (compiled != null) compiled.preload(context);
    }

    @Override
    public ShaderGraphMaterial copy() {
        // The copy shares the same graph and render-state references; neither is copied deeply.
        var copy = new ShaderGraphMaterial();
        copy.graph = graph;
        copy.renderState = renderState;
        return copy;
    }
}
