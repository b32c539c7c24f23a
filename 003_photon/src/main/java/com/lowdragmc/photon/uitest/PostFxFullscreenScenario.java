/*
 * Checks that the fullscreen post effects really change the drawn frame: a still frame is captured
 * plain, then with an invert effect and then with a grayscale effect, each after 20 frames. Both
 * checks load earlier shots by name, so each check must run after its screenshots. Each check
 * compares mean colours per screen quadrant. Teardown clears the effect and restores the GUI and
 * the light config on the client, then the server teardown releases NoMobs for the player.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.postfx.PhotonPostFX;

import net.minecraft.client.CloudStatus;

/**
 * The fullscreen shader pipeline reaches the framebuffer - an invert pass and then a grayscale pass
 * change every quadrant of the screen measurably against a plain frame.
 */
@LDLRegisterClient(name = "photon_postfx_fullscreen", group = "photon",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class PostFxFullscreenScenario implements UIScenario {
    /**
     * Largest allowed per-channel gap between plain + inverted and 255, on a 0-255 scale.
     */
    private static final double TOLERANCE = 20;
    /**
     * Index order matches quadrant(): an even index is a left half, an index below 2 is a top
     * half.
     */
    private static final String[] QUADRANTS = {"top left", "top right", "bottom left", "bottom right"};

    @Override
    public void configure(ScenarioOptions o) {
        o.tags("photon", "render", "postfx");
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.server("no animals", sc -> NoMobs.claim(sc.player()))
                .step("a still frame", ctx -> {
                    // Clouds and view bobbing would move pixels between shots;
                    // LightTestConfig.restore in the teardown undoes these settings.
                    LightTestConfig.set(ctx.mc().options.cloudStatus(), CloudStatus.OFF);
                    LightTestConfig.set(ctx.mc().options.bobView(), false);
                    HiddenGui.hide(ctx.mc());
                })
                .frames(20)
                .screenshot("plain")
                .step("invert", ctx ->
                        PhotonPostFX.setTestEffect(PhotonPostFX.parsePath("invert"), 1))
                .frames(20)
                .screenshot("inverted")
                .step("every quadrant is inverted", PostFxFullscreenScenario::check)
                .step("grayscale", ctx ->
                        PhotonPostFX.setTestEffect(PhotonPostFX.parsePath("grayscale"), 1))
                .frames(20)
                .screenshot("grayscale")
                .step("every quadrant is grey", PostFxFullscreenScenario::checkGrey)
                .teardown("effect off", ctx -> {
                    // Clears the test effect before restoring the GUI and config, so later
                    // scenarios start from an unaltered frame.
                    PhotonPostFX.clearTestEffect();
                    HiddenGui.restore(ctx.mc());
                    LightTestConfig.restore();
                })
                .teardownServer("animals back", sc -> NoMobs.release(sc.player()));
    }

    /**
     * Halves the region's right and bottom edges, so it assumes the region starts at 0,0; e.g.
     * 1920x1080 with i = 3 gives (960, 540, 1920, 1080), and an odd width drops the last column.
     */
    private static ScreenshotCompare.Region quadrant(ScreenshotCompare.Region whole, int i) {
        int midX = whole.right() / 2, midY = whole.bottom() / 2;
        int l = i % 2 == 0 ? 0 : midX;
        int t = i < 2 ? 0 : midY;
        return new ScreenshotCompare.Region(l, t, l + midX, t + midY);
    }

    private static void checkGrey(TestContext ctx) {
        ScreenshotCompare plain = ScreenshotCompare.load(ctx, "plain");
        ScreenshotCompare grey = ScreenshotCompare.load(ctx, "grayscale");
        // Equal sizes let one region address the same pixels in both shots.
        ctx.require("both shots exist",
                plain != null && grey != null && plain.sameSizeAs(grey));
        for (int i = 0; i < 4; i++) {
            var region = quadrant(grey.whole(), i);
            var a = plain.mean(region);
            var b = grey.mean(region);
            // Grey means R = G = B; the frame must also keep at least half the plain brightness,
            // so a dark frame does not pass.
            double spread = Math.max(Math.abs(b[0] - b[1]),
                    Math.max(Math.abs(b[1] - b[2]), Math.abs(b[0] - b[2])));
            // The lit test needs grey red above half the plain mean brightness; e.g. plain 90,
            // 120, 60 gives 270 / 6 = 45, so grey must exceed 45 with channels under 3 apart.
            ctx.check("the " + QUADRANTS[i] + " quadrant is grey",
                    spread < 3 && b[0] > (a[0] + a[1] + a[2]) / 6,
                    "r = g = b, lit",
                    "plain %.0f %.0f %.0f, grayscale %.0f %.0f %.0f"
                            .formatted(a[0], a[1], a[2], b[0], b[1], b[2]));
        }
    }

    private static void check(TestContext ctx) {
        ScreenshotCompare plain = ScreenshotCompare.load(ctx, "plain");
        ScreenshotCompare inverted = ScreenshotCompare.load(ctx, "inverted");
        ctx.require("both shots exist",
                plain != null && inverted != null && plain.sameSizeAs(inverted));
        for (int i = 0; i < 4; i++) {
            var region = quadrant(plain.whole(), i);
            var a = plain.mean(region);
            var b = inverted.mean(region);
            double miss = 0;
            // A perfect invert gives a + b = 255 in each channel; e.g. plain (100, 150, 200) and
            // inverted (150, 100, 60) give gaps 5, 5, 5, so miss is 5 and passes.
            for (int c = 0; c < 3; c++) miss = Math.max(miss, Math.abs(a[c] + b[c] - 255));
            ctx.check("the " + QUADRANTS[i] + " quadrant is inverted", miss < TOLERANCE,
                    "within " + TOLERANCE,
                    "plain %.0f %.0f %.0f, inverted %.0f %.0f %.0f"
                            .formatted(a[0], a[1], a[2], b[0], b[1], b[2]));
        }
    }
}
