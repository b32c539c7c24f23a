// Stand-in for the game's test data: a test's environment, its time limit in ticks, the ticks it waits
// before it runs, and whether a failure fails the run. The stand-in places no structures, so there is no
// structure id.
package net.minecraft.gametest.framework;

public record TestData<EnvironmentType>(EnvironmentType environment, int maxTicks, int setupTicks, boolean required) {}
