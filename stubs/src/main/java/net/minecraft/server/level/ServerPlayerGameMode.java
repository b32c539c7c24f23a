// Stand-in for the server player's game mode holder: the mode it is in (the stand-in game has no rules that read it).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return mode; }
}
