// Stand-in for the loader's level render stage events (game bus), fired by the level renderer after each stage.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final Camera camera;
    private final float partialTick;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, Camera camera, float partialTick) {
        this.levelRenderer = levelRenderer;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }

    public Camera getCamera() { return camera; }

    public float getPartialTick() { return partialTick; }

    /** After the opaque terrain and entities. */
    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderer levelRenderer, Camera camera, float partialTick) { super(levelRenderer, camera, partialTick); }
    }

    /** After the translucent terrain. */
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderer levelRenderer, Camera camera, float partialTick) { super(levelRenderer, camera, partialTick); }
    }

    /** After everything of the level: particles and weather too. */
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderer levelRenderer, Camera camera, float partialTick) { super(levelRenderer, camera, partialTick); }
    }
}
