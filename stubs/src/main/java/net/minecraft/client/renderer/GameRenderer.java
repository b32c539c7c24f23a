// Stand-in for the game's renderer: the main camera, the lightmap, and the level render of each frame.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    private final LightTexture lightTexture = new LightTexture();

    public Camera mainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    /** The frame's level render: the camera follows the player's eyes, then the level renderer runs. */
    public void renderLevel(Minecraft mc, float partialTick) {
        var player = mc.player;
        mainCamera.setPosition(new Vec3(player.getX(), player.getY() + 1.62, player.getZ()));
        // the view: the game's camera turn from the player's yaw and pitch (yaw about y, then pitch), inverted
        var turn = new org.joml.Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(player.getYRot()), -(float) Math.toRadians(player.getXRot()), 0);
        var state = new net.minecraft.client.renderer.state.CameraRenderState();
        state.pos = mainCamera.position();
        var view = new org.joml.Matrix4f().rotation(turn.conjugate());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.FrameGraphSetupEvent(view, state));
        mc.levelRenderer.renderLevel(mainCamera, partialTick);
    }
}
