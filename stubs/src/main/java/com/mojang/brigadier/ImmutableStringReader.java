// Stand-in for the game's command library (brigadier): read-only view of a string reader's text and cursor.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    /** Text from the cursor to the end. */
    String getRemaining();

    /** Text from the start to the cursor. */
    String getRead();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
