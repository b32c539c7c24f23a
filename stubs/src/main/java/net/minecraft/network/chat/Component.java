// Stand-in for the game's chat text: literal or translatable, flattened with getString().
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** What the component holds before its siblings: a translation key or a literal text. */
    ComponentContents getContents();

    static MutableComponent literal(String text) { return new MutableComponent(null, text, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, key, args); }

    static MutableComponent empty() { return literal(""); }
}
