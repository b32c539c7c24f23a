// Stand-in for the game's failed test assertion: the message the failure is reported with.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

public class GameTestAssertException extends RuntimeException {
    private final Component message;

    public GameTestAssertException(Component message) {
        super(message.getString());
        this.message = message;
    }

    public Component getDescription() { return message; }
}
