// Stand-in for the loader's per-frame render events (game bus): Pre fires at the start of each frame, Post at its end.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    private final float partialTick;

    protected RenderFrameEvent(float partialTick) { this.partialTick = partialTick; }

    /** How far the frame is into the next tick, 0 to 1. */
    public float getPartialTick() { return partialTick; }

    public static class Pre extends RenderFrameEvent {
        public Pre(float partialTick) { super(partialTick); }
    }

    public static class Post extends RenderFrameEvent {
        public Post(float partialTick) { super(partialTick); }
    }
}
