/*
 * A dev-only scenario that checks a dynamic light's debug marker is drawn at the light and stays
 * there after the view turns. A frame-graph listener copies the level view-projection and camera
 * position into static fields each frame. The steps level the view, place a red light three blocks
 * ahead, screenshot, turn the player 25 degrees and screenshot again. check projects the stored
 * light position through the last captured matrix to window pixels and looks for red there.
 * Teardown clears the light and marker flag and restores the GUI and config.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.light.DynamicLight;
import com.lowdragmc.photon.client.light.LightDebug;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.lowdragmc.photon.client.render.PhotonCameraUtils;

import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.FrameGraphSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A dynamic light's debug marker is drawn at its center, and stays there as the view turns.
 */
@LDLRegisterClient(name = "dynamic_light_markers", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class LightMarkersScenario implements UIScenario {

    /// The level's view-projection, captured each frame from `FrameGraphSetupEvent`.
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    /// The camera position captured along with the view-projection.
    private static final Vec3[] CAMERA = {Vec3.ZERO};

    private static final Consumer<FrameGraphSetupEvent> CAPTURE = event -> {
        // Projection times model-view maps a point to clip space; check passes camera-relative
        // coordinates, so the camera is captured in the same frame as the matrix.
        VIEW_PROJECTION.set(PhotonCameraUtils.levelProjection()).mul(event.getModelViewMatrix());
        CAMERA[0] = event.getCameraState().pos;
    };

    @Override
    public void define(ScenarioBuilder s) {
        s.server("no animals", sc -> NoMobs.claim(sc.player()))
                .step("markers on, a still view", ctx -> {
                    LightTestConfig.set(PhotonConfig.INSTANCE.dynamicLights, true);
                    // With view bobbing off, the captured view matches the screenshot instead of
                    // swaying between frames.
                    LightTestConfig.set(ctx.mc().options.bobView(), false);
                    HiddenGui.hide(ctx.mc());
                    LightDebug.markers = true;
                    NeoForge.EVENT_BUS.addListener(FrameGraphSetupEvent.class, CAPTURE);
                    var player = ctx.requirePlayer();
                    // Setting both current and previous pitch to zero keeps frame interpolation
                    // from blending in an old pitch.
                    player.setXRot(0);
                    player.xRotO = 0;
                })
                .frames(5)
                .step("a red light ahead", ctx -> {
                    // Three blocks along the look vector from the eye puts the light in front of
                    // the view and inside its range of 4.
                    var at = ctx.requirePlayer().getEyePosition()
                            .add(ctx.requirePlayer().getLookAngle().scale(3));
                    ctx.put("at", at);
                    ctx.put("light", PhotonLights.add(new DynamicLight()
                            .at(at.x, at.y, at.z)
                            .color(1, 0.1F, 0.1F)
                            .intensity(2)
                            .range(4)
                            .shadows(false)));
                })
                .frames(5)
                .screenshot("ahead")
                .step("its marker is on it", ctx -> check(ctx, "ahead"))
                .step("turn", ctx -> {
                    var player = ctx.requirePlayer();
                    player.setYRot(player.getYRot() + 25);
                    // Matching the previous yaw makes the turn land in one frame rather than being
                    // interpolated.
                    player.yRotO = player.getYRot();
                })
                .frames(5)
                .screenshot("turned")
                .step("and stays on it as the view turns", ctx -> check(ctx, "turned"))
                .teardown("markers off", ctx -> {
                    var light = ctx.<DynamicLight>get("light");
                    // The light is null if the step that adds it never ran.
                    if (light != null) PhotonLights.remove(light);
                    LightDebug.markers = false;
                    NeoForge.EVENT_BUS.unregister(CAPTURE);
                    HiddenGui.restore(ctx.mc());
                    LightTestConfig.restore();
                })
                .teardownServer("animals back", sc -> NoMobs.release(sc.player()));
    }

    private static void check(TestContext ctx, String shot) {
        var capture = ScreenshotCompare.load(ctx, shot);
        ctx.require("the " + shot + " capture exists", capture != null);
        var at = ctx.<Vec3>get("at");
        var camera = CAMERA[0];
        // Subtract the camera in double, cast, project, divide.
        var clip = VIEW_PROJECTION.transform(new Vector4f(
                (float) (at.x - camera.x), (float) (at.y - camera.y), (float) (at.z - camera.z), 1));
        var window = ctx.mc().getWindow();
        // NDC x in -1..1 maps to 0..width; an x of 0 on a 1920-wide window gives 960.
        var x = Math.round((clip.x / clip.w * 0.5F + 0.5F) * window.getWidth());
        // Y is flipped because screen rows grow downward; NDC y of 0.5 on a 1080-high window gives
        // row 270.
        var y = Math.round((0.5F - clip.y / clip.w * 0.5F) * window.getHeight());
        // Any strongly red pixel within three pixels of the projected point counts.
        var red = false;
        // Scans a 7 by 7 square and stops at the first match.
        for (var dy = -3; dy <= 3 && !red; dy++)
            for (var dx = -3; dx <= 3 && !red; dx++) {
                var rgb = capture.rgb(x + dx, y + dy);
                // Red above 180 with green and blue under 90; the light's color (255, 25, 25)
                // passes.
                red = ((rgb >> 16) & 0xFF) > 180 && ((rgb >> 8) & 0xFF) < 90 && (rgb & 0xFF) < 90;
            }
        // The centre pixel's actual color goes into the report so a failure shows what was seen
        // there.
        var rgb = capture.rgb(x, y);
        ctx.check("the marker is drawn at the light (" + shot + ")", red,
                "red at " + x + "," + y,
                "%d %d %d".formatted((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
    }
}
