// Stand-in for the loader's environment: whether the game runs as shipped. The stand-in launch (the console and
// the tests) starts the game from the project's own build, as a development run does, so it is never production.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    /** False in a development run. */
    public static final boolean production = false;

    private FMLEnvironment() {}
}
