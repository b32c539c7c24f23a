// Stand-in for the game's options: the ones the scenarios set (view bobbing, clouds).
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    public OptionInstance<Boolean> bobView() { return bobView; }

    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
}
