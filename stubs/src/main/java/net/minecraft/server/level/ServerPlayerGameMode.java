// Stand-in for the server's hold on a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameType; }

    /** Whether the mode changed. */
    boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        return true;
    }
}
