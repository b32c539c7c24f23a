// Stand-in for the game's command library (brigadier): a message holding plain text.
package com.mojang.brigadier;

public final class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
