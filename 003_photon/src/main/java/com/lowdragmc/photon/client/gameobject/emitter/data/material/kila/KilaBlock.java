/*
 * Computes the packed layout of a material's member block once, in the constructor. It turns a
 * list of declared members into byte-offset fields, a name index and a GLSL declaration string.
 * The instance holds only final fields and exposes the field list as an unmodifiable view.
 * Duplicate member names make the constructor fail.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Layout planned from a material's declared members: {@code vec4}/{@code ivec4} fields (16 bytes) first,
 * then {@code float}/{@code int} fields (4 bytes), packed in order. The total size is rounded up to a
 * multiple of 16 bytes, at least 16. {@link #define()} returns the declarations as a {@code #define} body.
 */
public final class KilaBlock {

    public static final String NAME = "KilaMaterial";
    /**
     * Macro name placed before the declarations, as in "KILA_BLOCK vec4 color; float alpha;".
     */
    public static final String MEMBERS_DEFINE = "KILA_BLOCK";

    public enum Type {
        VEC4("vec4", 16), IVEC4("ivec4", 16), FLOAT("float", 4), INT("int", 4);

        public final String glsl;
        public final int size;

        Type(String glsl, int size) {
            this.glsl = glsl;
            this.size = size;
        }

        public boolean isInt() {
            return this == IVEC4 || this == INT;
        }

        /**
         * Counts 4-byte components: vec4 and ivec4 give 4, float and int give 1.
         */
        public int components() {
            return size / 4;
        }
    }

    public record Member(String name, Type type) {
    }

    /**
     * The offset is in bytes from the start of the block.
     */
    public record Field(String name, Type type, int offset) {
    }

    private final List<Field> fields;
    private final Map<String, Field> byName;
    private final int size;
    private final String glsl;

    public KilaBlock(Collection<Member> members) {
        var ordered = new ArrayList<Member>(members.size());
        for (var member : members) // 16-byte members first, so they stay 16-byte aligned
            if (member.type().size == 16)
                ordered.add(member);
        // Second pass over the same input, so each size group keeps the order the caller gave.
        for (var member : members)
            if (member.type().size != 16)
                ordered.add(member);

        var fields = new ArrayList<Field>(ordered.size());
        var byName = new HashMap<String, Field>();
        var glsl = new StringBuilder();
        int offset = 0;
        for (var member : ordered) {
            var field = new Field(member.name(), member.type(), offset);
            // put returns the earlier field when a name repeats, which makes the constructor throw
            // instead of letting the new field replace the old one silently.
            if (byName.put(field.name(), field) != null)
                throw new IllegalArgumentException("declared twice: " + field.name());
            fields.add(field);
            offset += member.type().size;
            // Adds a space only between declarations, so the string has no leading or trailing
            // blank.
            if (!glsl.isEmpty()) glsl.append(' ');
            glsl.append(member.type().glsl).append(' ').append(member.name()).append(';');
        }
        this.fields = Collections.unmodifiableList(fields);
        this.byName = byName;
        // Two vec4 and one float give 36 bytes, and (36+15)/16*16 = 48. No members gives 0, which
        // max raises to 16.
        this.size = Math.max(16, (offset + 15) / 16 * 16);
        this.glsl = glsl.toString();
    }

    public List<Field> fields() {
        return fields;
    }

    @Nullable
    public Field field(String name) {
        // Returns null for a name that was never declared.
        return byName.get(name);
    }

    public int size() {
        return size;
    }

    public String glsl() {
        return glsl;
    }

    public String define() {
        return MEMBERS_DEFINE + " " + glsl;
    }
}
