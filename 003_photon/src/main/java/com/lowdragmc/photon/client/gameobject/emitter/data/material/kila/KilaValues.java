package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/** Per-particle-type constants: the staging bytes written by modules, and the GPU buffer they become.
 *
 *  <p>Kept across frames and re-uploaded only when the staging differs from what was last uploaded.</p> */
public final class KilaValues implements AutoCloseable {

    private final String label;
    private final KilaBlock block;
    private final ByteBuffer staged;
    private final ByteBuffer uploaded;
    @Nullable
    private GpuBuffer buffer;
    private boolean closed;
    @Nullable
    private Set<String> undeclared;

    public KilaValues(String label, KilaBlock block) {
        this.label = label;
        this.block = block;
        this.staged = ByteBuffer.allocateDirect(block.size()).order(ByteOrder.nativeOrder());
        this.uploaded = ByteBuffer.allocateDirect(block.size()).order(ByteOrder.nativeOrder());
    }

    public void clear() {
        for (int at = 0; at < staged.capacity(); at += 4) {
            staged.putInt(at, 0);
        }
    }

    /** Both vector arities below write only as many components as the field declares, converting each
     *  value to the field's declared type (int or float). */
    public void set(String name, float x, float y, float z, float w) {
        KilaBlock.Field field = field(name);
        if (field == null) {
            return;
        }
        put(field, 0, x);
        put(field, 1, y);
        put(field, 2, z);
        put(field, 3, w);
    }

    /** An integer variant of {@link #set(String, float, float, float, float)}. */
    public void set(String name, int x, int y, int z, int w) {
        KilaBlock.Field field = field(name);
        if (field == null) {
            return;
        }
        put(field, 0, x);
        put(field, 1, y);
        put(field, 2, z);
        put(field, 3, w);
    }

    public void set(String name, float x) {
        KilaBlock.Field field = field(name);
        if (field != null) {
            put(field, 0, x);
        }
    }

    public void set(String name, float[] values) {
        KilaBlock.Field field = field(name);
        if (field == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            put(field, i, values[i]);
        }
    }

    @Nullable
    private KilaBlock.Field field(String name) {
        KilaBlock.Field field = block.field(name);
        if (field == null) {
            // The write is dropped; each missing name is recorded and warned about only once.
            if (undeclared == null) {
                undeclared = new TreeSet<>();
            }
            if (undeclared.add(name)) {
                Photon.LOGGER.warn("{}: {} is written but no module of this variant declared it", label,
                        name);
            }
        }
        return field;
    }

    /** Writes one component, converted to the field's declared type; components past the field's
     *  arity are ignored. */
    private void put(KilaBlock.Field field, int component, float value) {
        if (component >= field.type().components()) {
            return;
        }
        int at = field.offset() + component * 4;
        if (field.type().isInt()) {
            staged.putInt(at, (int) value);
        } else {
            staged.putFloat(at, value);
        }
    }

    private void put(KilaBlock.Field field, int component, int value) {
        if (component >= field.type().components()) {
            return;
        }
        int at = field.offset() + component * 4;
        if (field.type().isInt()) {
            staged.putInt(at, value);
        } else {
            staged.putFloat(at, value);
        }
    }

    /** Names some module wrote but this variant's block never declared. */
    public Set<String> undeclared() {
        return undeclared == null ? Set.of() : undeclared;
    }

    public void upload() {
        if (closed) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        boolean fresh = buffer == null;
        if (fresh) {
            buffer = RenderSystem.getDevice().createBuffer(() -> label,
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, block.size());
        }
        if (!fresh && staged.mismatch(uploaded) == -1) {
            return;
        }
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(),
                staged.duplicate().clear());
        uploaded.clear();
        uploaded.put(staged.duplicate().clear());
        uploaded.clear();
    }

    @Nullable
    public GpuBufferSlice slice() {
        return closed || buffer == null ? null : buffer.slice();
    }

    @Override
    public void close() {
        closed = true;
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
