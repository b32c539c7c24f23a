// Stand-in for the game's test helper as the tests call it: succeed, or fail with a message.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public void succeed() { testInfo.succeed(); }

    /** Ends the test as failed (throws, as the game's helper does). */
    public void fail(Component message) { throw new GameTestAssertException(message); }
}
