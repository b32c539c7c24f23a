// Stand-in for the game's command library (brigadier): an argument's parsed value and where it was in the input.
package com.mojang.brigadier.context;

public final class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = new StringRange(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
