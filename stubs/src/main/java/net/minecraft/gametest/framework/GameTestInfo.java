// Stand-in for the game's running test: one registered test in the level, ticked with the server. After its
// setup ticks it sets up its environment and runs; it fails if it throws, or if it has neither succeeded nor
// failed within its time limit. Its listener hears when it is done.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public class GameTestInfo {
    private final Identifier id;
    private final GameTestInstance test;
    private final ServerLevel level;
    private final Consumer<GameTestInfo> listener;
    private int tickCount;
    private boolean started, done;
    private long startMillis, runMillis;
    @Nullable
    private Object environment;
    @Nullable
    private Throwable error;

    public GameTestInfo(Identifier id, GameTestInstance test, ServerLevel level, Consumer<GameTestInfo> listener) {
        this.id = id;
        this.test = test;
        this.level = level;
        this.listener = listener;
    }

    public Identifier id() { return id; }

    public boolean isRequired() { return test.info().required(); }

    public boolean isDone() { return done; }

    public boolean hasSucceeded() { return done && error == null; }

    @Nullable
    public Throwable getError() { return error; }

    public long getRunTime() { return runMillis; }

    /** One server tick of the test. */
    public void tick() {
        if (done) return;
        tickCount++;
        TestData<?> data = test.info();
        if (tickCount <= data.setupTicks()) return;
        try {
            if (!started) {
                started = true;
                startMillis = System.currentTimeMillis();
                environment = test.info().environment().value().setup(level);
                test.run(new GameTestHelper(this));
            }
            if (!done && tickCount - data.setupTicks() >= data.maxTicks())
                fail(new GameTestAssertException(Component.literal("Didn't succeed or fail within " + data.maxTicks() + " ticks")));
        } catch (Throwable t) {
            fail(t);
        }
    }

    void succeed() {
        if (!done) finish(null);
    }

    private void fail(Throwable t) {
        if (!done) finish(t);
    }

    @SuppressWarnings("unchecked")
    private void finish(@Nullable Throwable t) {
        done = true;
        error = t;
        runMillis = started ? System.currentTimeMillis() - startMillis : 0;
        if (started) {
            try {
                ((TestEnvironmentDefinition<Object>) test.info().environment().value()).teardown(level, environment);
            } catch (RuntimeException e) {
                if (error == null) error = e;
            }
        }
        listener.accept(this);
    }
}
