// Stand-in for the game's failed test assertion: the message and the tick it failed at.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

public class GameTestAssertException extends RuntimeException {
    private final Component message;
    private final int tick;

    public GameTestAssertException(Component message, int tick) {
        super(message.getString());
        this.message = message;
        this.tick = tick;
    }

    public Component getDescription() { return message; }

    public int tick() { return tick; }
}
