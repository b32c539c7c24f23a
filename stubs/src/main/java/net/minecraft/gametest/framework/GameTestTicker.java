// Stand-in for the game's test ticker: the tests /test started, ticked once each server tick until done.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public final class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();
    private final List<GameTestInfo> testInfos = new ArrayList<>();

    private GameTestTicker() {}

    public void add(GameTestInfo info) { testInfos.add(info); }

    public void tick() {
        for (GameTestInfo info : List.copyOf(testInfos)) info.tick();
        testInfos.removeIf(GameTestInfo::isDone);
    }
}
