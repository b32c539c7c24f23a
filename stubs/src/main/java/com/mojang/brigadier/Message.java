// Stand-in for the game's command library (brigadier): a displayable message text.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
