// Stand-in for the game's options: the ones the scenarios set (view bobbing, clouds, video options), at the game's
// defaults. The stand-in frame loop is paced by its caller and draws nothing, so the video ones are held values only.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);
    private final OptionInstance<Double> chunkSectionFadeInTime = new OptionInstance<>(0.75);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);
    private final OptionInstance<Boolean> autoSuggestions = new OptionInstance<>(true);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Boolean> autoSuggestions() { return autoSuggestions; }

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }

    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }

    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Boolean> bobView() { return bobView; }

    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
}
