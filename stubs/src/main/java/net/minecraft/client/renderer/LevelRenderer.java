// Stand-in for the game's level renderer: it draws no terrain or entities, but runs through the level's stages
// in order and fires the loader's stage event after each, into the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private final RenderTarget mainTarget;

    public LevelRenderer(RenderTarget mainTarget) { this.mainTarget = mainTarget; }

    public RenderTarget mainTarget() { return mainTarget; }

    /** Whether every section in view is drawn: the stand-in draws no terrain, so there is none to wait for. */
    public boolean hasRenderedAllSections() { return true; }

    public void renderLevel(Camera camera, float partialTick) {
        // opaque terrain and entities
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this, camera, partialTick));
        // translucent terrain
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(this, camera, partialTick));
        // particles, weather
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(this, camera, partialTick));
    }
}
