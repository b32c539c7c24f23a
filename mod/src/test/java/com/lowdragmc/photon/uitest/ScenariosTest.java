/*
 * Boots a client from the console and runs each listed UI scenario in order through
 * ScenarioRunner. The screen is cleared after each scenario. Failures are collected and asserted
 * only at the end, so every scenario runs and all failures show in a single message.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.uitest.ScenarioRunner;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The UI scenarios that pass here (README, "UI scenarios"), each run in the game by the scenario runner. */
class ScenariosTest {
    /**
     * The ids run by the test; an id listed here is expected to pass.
     */
    static final List<String> PASSING = List.of("timeline_sections_editor", "timeline_editor_signals", "timeline_stop_freeze",
            "photon_render_bench", "photon_beam_raycast", "photon_depth_pairs", "dynamic_light_editor_volumetric",
            "kila_stack_pack", "collision_bench",
            "timeline_sections_runtime", "timeline_drain", "particle_lifetime_mode",
            "wiki_photon_clip_modes", "wiki_photon_lifetime_modes", "wiki_photon_sections_editor", "rotation_space",
            "fxpack_lifecycle", "collision_features", "wiki_photon_sections_world",
            "wiki_photon_world", "wiki_photon_editor", "fx_instance_runtime", "fx_instance_editor");

    @Test
    void everyScenarioThatPassesHerePasses() {
        Minecraft mc = ConsoleLauncher.boot(message -> {});
        var failed = new ArrayList<String>();
        for (String id : PASSING) {
            var result = ScenarioRunner.run(mc, id, line -> {});
            // Clears the screen so that a screen left open by one scenario does not carry into the
            // next.
            mc.setScreen(null);
            // Each failure records the result's text followed by its failure list.
            if (!result.passed()) failed.add(result + " " + result.failures());
        }
        assertEquals(List.of(), failed);
    }
}
