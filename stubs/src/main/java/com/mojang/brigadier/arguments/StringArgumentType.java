// Stand-in for the game's command library (brigadier): string arguments (one word, quotable phrase, or the rest of the input).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** Unquoted characters only. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** A word, or a quoted phrase that may contain spaces. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE_PHRASE);
    }

    /** Everything up to the end of input. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE_PHRASE -> reader.readString();
            case GREEDY_PHRASE -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
    }

    @Override
    public String toString() {
        return "string(" + kind.name().toLowerCase(Locale.ROOT) + ")";
    }
}
