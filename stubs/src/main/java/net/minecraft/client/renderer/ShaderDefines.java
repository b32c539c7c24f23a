// Stand-in for the game's shader defines: the flags and values a shader is compiled with.
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

public record ShaderDefines(Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Set.of());

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Set<String> flags = new LinkedHashSet<>();

        public Builder define(String flag) {
            flags.add(flag);
            return this;
        }

        /** A valued define, kept as its {@code #define} line reads: name, then value. */
        public Builder define(String key, float value) {
            flags.add(key + " " + value);
            return this;
        }

        public ShaderDefines build() { return new ShaderDefines(Set.copyOf(flags)); }
    }
}
