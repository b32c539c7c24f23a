/*
 * Builds the wiki's sample effects in code. Each of the five static factories (magicCircle, laser,
 * exitModes, seamModes, lifetimeModes) configures particle emitters, or in one case a beam,
 * through the private builders at the bottom, then packs them into a Demo. Every particle emitter
 * starts from particles(), which sets its position and a silent looping baseline. It then gets a
 * shape, a burst or an emission rate, and a colorOverLifetime gradient from fade, pulse or its own
 * keys. Demo.clip wraps each object in its own control track holding one clip, and fill or fx
 * copies objects, tracks and, if asked, sections and the release section into an FX.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.math.GradientColor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXData;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Circle;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.ParticleLifetime;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Demo effects for the wiki: small particle emitters and a beam, each driven by its own
 * control track, optionally shaped by timeline sections and a release section.
 */
final class WikiDemos {

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private WikiDemos() {}

    /** A bundle of emitters, one control track per clip, and the section shaping. */
    static final class Demo {
        /**
         * Objects in insertion order; fill copies only this list, so a clip's target must also be
         * added here to end up in the effect.
         */
        final List<IFXObject> objects = new ArrayList<>();
        final List<Track> tracks = new ArrayList<>();
        /**
         * Named sections with start positions, copied only when fill is called with withSections
         * true; release stays null in demos that never assign it.
         */
        final List<TimelineSection> sections = new ArrayList<>();
        String release;

        /** Adds a control track holding a single clip for the given target. */
        void clip(String track, IFXObject target, int start, int duration, Clip.ExitMode exit, Clip.SeamMode seam) {
            // Each call makes a new control track, so every clip sits on its own track and tracks
            // keep call order.
            var control = PhotonTrackTypes.CONTROL.create();
            control.displayName(track);
            // A clip covers start to start plus duration; for example, Inner Ring starts at 8 with
            // duration 52 and so ends at 60, together with the outer Ring.
            control.clips().add(new Clip(start, duration, 1f).targetId(target.id()).exitMode(exit).seamMode(seam));
            tracks.add(control);
        }

        /** Copies the demo into the effect's data, optionally with sections and the release section. */
        void fill(FX fx, boolean withSections) {
            FXData data = fx.getFxData();
            // Appends the demo's own instances, so calling fill twice on one FX adds everything
            // twice, and two effects filled from one Demo share the same objects.
            data.objects().addAll(objects);
            data.timeline().tracks().addAll(tracks);
            if (withSections) {
                data.timeline().sections().addAll(sections);
                // The release section is set by name from the release field and releaseNow(true)
                // is applied to it; fill(fx, false) skips both, leaving the timeline's release
                // settings alone.
                data.timeline().releaseSection(release).releaseNow(true);
            }
        }

        /** A new effect filled with this demo, sections included. */
        FX fx() {
            // Always passes true, so sections and the release name are applied even for demos that
            // define none.
            FX fx = new FX();
            fill(fx, true);
            return fx;
        }
    }

    // ------------------------------------------------------------------
    // Magic Circle: rings that open, idle and vanish
    // Sections: Appear 0 / Idle 20 (repeating) / Vanish 60
    // ------------------------------------------------------------------

    static Demo magicCircle() {
        // The ring's single burst of 72 equals its cap of 72, and looping off with a 10_000
        // duration makes its own cycle far longer than its 60-long clip.
        var ring = particles("Ring", 0f, 0.05f, 0f);
        ring.config.setLooping(false);
        ring.config.setDuration(10_000);
        ring.config.setMaxParticles(72);
        ring.config.setStartLifetime(NumberFunction.constant(24));
        // The outer ring uses the Loop lifetime mode while Inner Ring below uses PingPong, though
        // both are burst-only emitters.
        ring.config.setLifetimeMode(ParticleLifetime.Mode.Loop);
        ring.config.setStartSize(uniform(NumberFunction.constant(0.16f)));
        ring.config.setStartColor(NumberFunction.color(0xFF40E0FF)); // bright cyan
        ring.config.shape.setShape(circle(1.6f, 0f));
        burst(ring, 72);
        pulse(ring, 0.55f, 1.0f);
        var inner = particles("Inner Ring", 0f, 0.06f, 0f);
        inner.config.setLooping(false);
        inner.config.setDuration(10_000);
        inner.config.setMaxParticles(40);
        inner.config.setStartLifetime(NumberFunction.constant(30));
        inner.config.setLifetimeMode(ParticleLifetime.Mode.PingPong);
        inner.config.setStartSize(uniform(NumberFunction.constant(0.12f)));
        inner.config.setStartColor(NumberFunction.color(0xFFB070FF)); // light purple
        inner.config.shape.setShape(circle(0.9f, 0f));
        burst(inner, 40);
        // The alpha floor is 0.2 against the outer ring's 0.55, so the inner ring dims much
        // further between peaks.
        pulse(inner, 0.2f, 1.0f);
        // Opening fires one 60-particle burst at speed 3 from a small circle, and its 20-long
        // duration equals both its CUT clip from 0 to 20 and the Appear section.
        var open = particles("Opening", 0f, 0.10f, 0f);
        open.config.setLooping(false);
        open.config.setDuration(20);
        open.config.setMaxParticles(60);
        open.config.setStartLifetime(NumberFunction.constant(16));
        open.config.setStartSpeed(NumberFunction.constant(3));
        open.config.setStartSize(uniform(NumberFunction.constant(0.14f)));
        open.config.setStartColor(NumberFunction.color(0xFFE0FFFF)); // pale cyan
        open.config.shape.setShape(circle(0.2f, 0f));
        burst(open, 60);
        fade(open, 0.30f);
        // Runes keeps the looping defaults from particles and emits steadily at rate 0.8 instead
        // of bursting, with a cap of 200. Its circle gets thickness 1.0 where the other rings get
        // 0.
        var runes = particles("Runes", 0f, 0.10f, 0f);
        runes.config.setMaxParticles(200);
        runes.config.setStartLifetime(NumberFunction.constant(30));
        runes.config.setStartSize(uniform(NumberFunction.constant(0.10f)));
        runes.config.setStartColor(NumberFunction.color(0xFF90F0FF)); // glowing cyan
        runes.config.shape.setShape(circle(1.5f, 1.0f));
        runes.config.emission.setEmissionRate(NumberFunction.constant(0.8f));
        rise(runes, 0.040f); // drifts upward off the circle
        fade(runes, 0.5f);
        // Wave's clip is the only one in this demo using SeamMode.RESTART; all the others use
        // AUTO.
        var wave = particles("Wave", 0f, 0.12f, 0f);
        wave.config.setLooping(false);
        wave.config.setDuration(40);
        wave.config.setMaxParticles(48);
        wave.config.setStartLifetime(NumberFunction.constant(18));
        wave.config.setStartSpeed(NumberFunction.constant(1.8f));
        wave.config.setStartSize(uniform(NumberFunction.constant(0.12f)));
        wave.config.setStartColor(NumberFunction.color(0xFF60C0FF)); // sky blue
        wave.config.shape.setShape(circle(0.3f, 0f));
        burst(wave, 48);
        fade(wave, 0.4f);
        // Vanish matches the outer ring's 1.6 radius and fires 120 particles at once, up to its
        // cap, then rises twice as fast as the runes (0.080 against 0.040).
        var vanish = particles("Vanish", 0f, 0.05f, 0f);
        vanish.config.setLooping(false);
        vanish.config.setDuration(30);
        vanish.config.setMaxParticles(120);
        vanish.config.setStartLifetime(NumberFunction.constant(25));
        vanish.config.setStartSize(uniform(NumberFunction.constant(0.15f)));
        vanish.config.setStartColor(NumberFunction.color(0xFFFFD060));
        vanish.config.shape.setShape(circle(1.6f, 0f));
        burst(vanish, 120);
        rise(vanish, 0.080f); // scatters upward as it vanishes
        fade(vanish, 0.3f);
        var demo = new Demo();
        demo.objects.addAll(List.of(ring, inner, open, runes, wave, vanish));
        // Clip windows line up with the sections: Appear 0–20 holds Ring, Opening and Inner Ring
        // from 8; Idle 20–60 adds Runes and Wave; Vanish 60–90 begins just as Ring and Inner Ring
        // end at 60.
        demo.clip("Ring", ring, 0, 60, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Inner Ring", inner, 8, 52, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Opening", open, 0, 20, Clip.ExitMode.CUT, Clip.SeamMode.AUTO);
        demo.clip("Runes", runes, 20, 40, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Wave", wave, 20, 40, Clip.ExitMode.CUT, Clip.SeamMode.RESTART);
        demo.clip("Vanish", vanish, 60, 30, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.sections.add(new TimelineSection("Appear", 0));
        // Idle is the only section given a repeat call.
        demo.sections.add(new TimelineSection("Idle", 20).repeat(0));
        demo.sections.add(new TimelineSection("Vanish", 60));
        // Matches the name of the third section, which starts at 60 with the Vanish clip.
        demo.release = "Vanish";
        return demo;
    }

    // ------------------------------------------------------------------
    // Laser Strike: charge, beam with impact sparks, dissolve
    // Sections: Charge 0 / Fire 15 (repeating) / Stop 35
    // ------------------------------------------------------------------
    static Demo laser() {
        // Charge, Core and Beam all sit at height 1.2. Charge's negative start speed on a 1.1
        // sphere is paired with steady emission at rate 4, under a cap of 120.
        var charge = particles("Charge", 0f, 1.2f, 0f);
        charge.config.setMaxParticles(120);
        charge.config.setStartLifetime(NumberFunction.constant(12));
        charge.config.setStartSpeed(NumberFunction.constant(-1.8f)); // converge toward the muzzle
        charge.config.setStartSize(uniform(NumberFunction.constant(0.09f)));
        charge.config.setStartColor(NumberFunction.color(0xFFFFA040)); // warm orange
        charge.config.shape.setShape(sphere(1.1f, 0f));
        charge.config.emission.setEmissionRate(NumberFunction.constant(4));
        fade(charge, 0.7f);
        // Core emits exactly one particle: a burst of 1 against a cap of 1, with an 8-long
        // PingPong lifetime and a 0.60 to 1.0 alpha pulse across its 0–35 clip.
        var core = particles("Core", 0f, 1.2f, 0f);
        core.config.setLooping(false);
        core.config.setDuration(10_000);
        core.config.setMaxParticles(1);              // a single glowing particle
        core.config.setStartLifetime(NumberFunction.constant(8));
        core.config.setLifetimeMode(ParticleLifetime.Mode.PingPong);
        core.config.setStartSize(uniform(NumberFunction.constant(0.70f)));
        core.config.setStartColor(NumberFunction.color(0xFFFFE0A0)); // white-hot
        core.config.shape.setShape(sphere(0.01f, 1.0f));
        burst(core, 1);
        pulse(core, 0.60f, 1.0f);
        // The beam starts at (0, 1.2, 0) with its end set 7 along x. Sparks is placed at (7, 1.2,
        // 0), and Dissolve is centered at x 3.5, halfway along that span.
        var beam = new BeamEmitter();
        beam.setName("Beam");
        beam.transform().localPosition(new Vector3f(0, 1.2f, 0));
        beam.getConfig().getEnd().set(7f, 0f, 0f);
        beam.getConfig().setWidth(NumberFunction.constant(0.40f));
        beam.getConfig().setColor(NumberFunction.color(0xFF80F0FF));
        var sparks = particles("Sparks", 7f, 1.2f, 0f);
        sparks.config.setMaxParticles(200);
        sparks.config.setStartLifetime(NumberFunction.constant(10));
        sparks.config.setStartSpeed(NumberFunction.constant(3));
        sparks.config.setStartSize(uniform(NumberFunction.constant(0.08f)));
        sparks.config.setStartColor(NumberFunction.color(0xFFFFE080)); // pale yellow
        sparks.config.shape.setShape(sphere(0.15f, 1.0f));
        sparks.config.emission.setEmissionRate(NumberFunction.constant(3));
        fade(sparks, 0.4f);
        var dissolve = particles("Dissolve", 3.5f, 1.2f, 0f);
        dissolve.config.setLooping(false);
        dissolve.config.setDuration(20);
        dissolve.config.setMaxParticles(90);
        dissolve.config.setStartLifetime(NumberFunction.constant(20));
        dissolve.config.setStartSize(uniform(NumberFunction.constant(0.12f)));
        dissolve.config.setStartColor(NumberFunction.color(0xFF80F0FF)); // light cyan, like the beam
        dissolve.config.shape.setShape(new Box());
        // The box is scaled 7 along x and 0.15 on the other axes, so the 90 burst particles spread
        // along the beam's length rather than in a cube.
        dissolve.config.shape.setScale(new NumberFunction3(7, 0.15f, 0.15f)); // a flat bar along the beam
        burst(dissolve, 90);
        rise(dissolve, 0.03f);
        fade(dissolve, 0.2f);
        var demo = new Demo();
        demo.objects.addAll(List.of(charge, core, beam, sparks, dissolve));
        // Charge runs 0–15, up to the Fire section; Beam (CUT) and Sparks run 15–35; Core spans
        // both to 35; Dissolve fills 35–55, starting with the Stop section that release names.
        demo.clip("Charge", charge, 0, 15, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Core", core, 0, 35, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Beam", beam, 15, 20, Clip.ExitMode.CUT, Clip.SeamMode.AUTO);
        demo.clip("Sparks", sparks, 15, 20, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Dissolve", dissolve, 35, 20, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.sections.add(new TimelineSection("Charge", 0));
        demo.sections.add(new TimelineSection("Fire", 15).repeat(0));
        demo.sections.add(new TimelineSection("Stop", 35));
        demo.release = "Stop";
        return demo;
    }

    // ------------------------------------------------------------------
    // Exit modes: two identical fountains side by side, one CUT, one DRAIN
    // ------------------------------------------------------------------
    static Demo exitModes() {
        // The fountains mirror each other at x −1.4 and 1.4 and share one config and the 0–30
        // window, so besides color only the exit mode differs. No sections or release are set.
        var cut = fountain("Cut", -1.4f, 0xFF40E0FF);
        var drain = fountain("Drain", 1.4f, 0xFFFFA040);
        var demo = new Demo();
        demo.objects.addAll(List.of(cut, drain));
        demo.clip("Cut", cut, 0, 30, Clip.ExitMode.CUT, Clip.SeamMode.AUTO);
        demo.clip("Drain", drain, 0, 30, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        return demo;
    }

    // ------------------------------------------------------------------
    // Seam modes: two pulsing fountains in a repeating section, AUTO vs RESTART,
    // followed by a closing burst
    // Sections: Start 0 / Loop 10 (repeating) / End 40
    // ------------------------------------------------------------------
    static Demo seamModes() {
        // Both pulse fountains burst 50 and then emit slowly. Their clips span 10–40, exactly the
        // repeating Loop section, and differ only in seam mode.
        var auto = pulseFountain("Auto", -1.4f, 0xFF40E0FF);
        var restart = pulseFountain("Restart", 1.4f, 0xFFFFA040);
        // Finish is a 64-particle burst clipped 40–60, starting with the End section.
        var finish = particles("Finish", 0f, 0.10f, 0f);
        finish.config.setLooping(false);
        finish.config.setDuration(20);
        finish.config.setMaxParticles(64);
        finish.config.setStartLifetime(NumberFunction.constant(16));
        finish.config.setStartSpeed(NumberFunction.constant(4));
        finish.config.setStartSize(uniform(NumberFunction.constant(0.14f)));
        finish.config.setStartColor(NumberFunction.color(0xFFFFE080));
        finish.config.shape.setShape(circle(0.3f, 0f));
        burst(finish, 64);
        fade(finish, 0.3f);
        var demo = new Demo();
        demo.objects.addAll(List.of(auto, restart, finish));
        demo.clip("Auto", auto, 10, 30, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Restart", restart, 10, 30, Clip.ExitMode.DRAIN, Clip.SeamMode.RESTART);
        demo.clip("Finish", finish, 40, 20, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.sections.add(new TimelineSection("Start", 0));
        demo.sections.add(new TimelineSection("Loop", 10).repeat(0));
        demo.sections.add(new TimelineSection("End", 40));
        demo.release = "End";
        return demo;
    }

    // ------------------------------------------------------------------
    // Lifetime modes: one ball of particles per mode, side by side
    // ------------------------------------------------------------------
    static Demo lifetimeModes() {
        // The balls are spaced 1.6 apart. Each clip runs 120, three times the 40-long particle
        // lifetime set in ball, so each mode shows over several lifetimes.
        var once = ball("Once", -1.6f, ParticleLifetime.Mode.Once);
        var loop = ball("Loop", 0f, ParticleLifetime.Mode.Loop);
        var pingPong = ball("PingPong", 1.6f, ParticleLifetime.Mode.PingPong);
        var demo = new Demo();
        demo.objects.addAll(List.of(once, loop, pingPong));
        demo.clip("Once", once, 0, 120, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("Loop", loop, 0, 120, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        demo.clip("PingPong", pingPong, 0, 120, Clip.ExitMode.DRAIN, Clip.SeamMode.AUTO);
        return demo;
    }

    // ------------------------------------------------------------------
    // shared builders
    // ------------------------------------------------------------------
    /** A steady fountain emitting from a narrow cone, fading out over its life. */
    private static ParticleEmitter fountain(String name, float x, int color) {
        // Lifetime 24 at speed 3 from a 12-degree cone of radius 0.15. Rate 4 under a cap of 300
        // keeps it emitting while the looping default from particles stays on.
        var e = particles(name, x, 0.10f, 0f);
        e.config.setMaxParticles(300);
        e.config.setStartLifetime(NumberFunction.constant(24));
        e.config.setStartSpeed(NumberFunction.constant(3));
        e.config.setStartSize(uniform(NumberFunction.constant(0.22f)));
        e.config.setStartColor(NumberFunction.color(color));
        var cone = new Cone();
        cone.setAngle(12);
        cone.setRadius(0.15f);
        e.config.shape.setShape(cone);
        e.config.emission.setEmissionRate(NumberFunction.constant(4));
        fade(e, 0.5f);
        return e;
    }

    /** A {@link #fountain} with a lower emission rate, longer lifetime and an opening burst. */
    private static ParticleEmitter pulseFountain(String name, float x, int color) {
        // Must come after fountain, since it overwrites the lifetime (24 to 30) and rate (4 to
        // 0.6) that fountain set. The added burst of 50 fits within the 300 cap.
        var e = fountain(name, x, color);
        e.config.setStartLifetime(NumberFunction.constant(30));
        e.config.emission.setEmissionRate(NumberFunction.constant(0.6f));
        burst(e, 50);
        return e;
    }

    /** One ball of a {@link #lifetimeModes()} trio: a single burst whose color runs blue → white → red. */
    private static ParticleEmitter ball(String name, float x, ParticleLifetime.Mode mode) {
        // The lifetime mode is the only thing that varies. The burst of 24 equals the cap, and the
        // 10_000 duration outlasts the 120-long clip.
        var e = particles(name, x, 1.0f, 0f);
        e.config.setLooping(false);
        e.config.setDuration(10_000);
        e.config.setMaxParticles(24);
        e.config.setStartLifetime(NumberFunction.constant(40));
        e.config.setLifetimeMode(mode);
        e.config.setStartSize(uniform(NumberFunction.constant(0.24f)));
        e.config.shape.setShape(sphere(0.5f, 0f));
        burst(e, 24);
        // A custom gradient is used instead of fade or pulse; its alpha stays 1 throughout, so
        // only the color changes over each lifetime.
        e.config.colorOverLifetime.setEnable(true);
        e.config.colorOverLifetime.setColor(gradient(
            new float[][]{{0f, 0.25f, 0.55f, 1f}, {0.5f, 0.95f, 0.95f, 0.95f}, {1f, 1f, 0.3f, 0.2f}}, // blue → white → red
            new float[][]{{0f, 1f}, {1f, 1f}}));
        return e;
    }

    /** A looping emitter at the given position with no speed and no emission by default. */
    private static ParticleEmitter particles(String name, float x, float y, float z) {
        // Baseline: looping, duration 40, zero speed and zero emission rate, so the emitter emits
        // nothing until a caller adds a burst or raises the rate. Every caller then sets a shape
        // itself.
        var e = new ParticleEmitter();
        e.setName(name);
        e.transform().localPosition(new Vector3f(x, y, z));
        var c = e.config;
        c.setLooping(true);
        c.setDuration(40);
        c.setStartSpeed(NumberFunction.constant(0));
        c.emission.setEmissionRate(NumberFunction.constant(0));
        return e;
    }

    /**
     * The thickness goes straight to setRadiusThickness; the demos pass only 0 or 1.0.
     */
    private static Circle circle(float radius, float thickness) {
        var circle = new Circle();
        circle.setRadius(radius);
        circle.setRadiusThickness(thickness);
        return circle;
    }

    /**
     * As with circle, the demos pass a thickness of only 0 or 1.0.
     */
    private static Sphere sphere(float radius, float thickness) {
        var sphere = new Sphere();
        sphere.setRadius(radius);
        sphere.setRadiusThickness(thickness);
        return sphere;
    }

    /** Fully opaque until {@code hold} of the lifetime, then fades to transparent. */
    private static void fade(ParticleEmitter e, float hold) {
        // The color keys stay white while the alpha keys are 1 at 0, 1 at hold and 0 at 1. For
        // example, hold 0.3 on a 16-long lifetime keeps full alpha until 4.8, then reaches 0 at
        // 16.
        e.config.colorOverLifetime.setEnable(true);
        e.config.colorOverLifetime.setColor(gradient(
            new float[][]{{0f, 1f, 1f, 1f}, {1f, 1f, 1f, 1f}},
            new float[][]{{0f, 1f}, {hold, 1f}, {1f, 0f}}));
    }

    /** Alpha rises from {@code low} to {@code high} at mid-life and back, with a matching slight color dim. */
    private static void pulse(ParticleEmitter e, float low, float high) {
        e.config.colorOverLifetime.setEnable(true);
        // Color is 0.70 at both ends and peaks at 1 at mid-life, in step with alpha. For
        // pulse(ring, 0.55f, 1.0f), alpha reads 0.55, 1.0 and 0.55 at times 0, 0.5 and 1.
        e.config.colorOverLifetime.setColor(gradient(
            new float[][]{{0f, 0.70f, 0.70f, 0.70f}, {0.5f, 1f, 1f, 1f}, {1f, 0.70f, 0.70f, 0.70f}},
            new float[][]{{0f, low}, {0.5f, high}, {1f, low}}));
    }

    /** Constant upward velocity over the lifetime. */
    private static void rise(ParticleEmitter e, float perTick) {
        e.config.velocityOverLifetime.setEnable(true);
        // x and z stay 0, so this adds only vertical motion on top of the start speed and shape
        // direction.
        e.config.velocityOverLifetime.setLinear(new NumberFunction3(0, perTick, 0));
    }

    private static NumberFunction3 uniform(NumberFunction f) {
        // A single function instance is shared by all three axes, giving equal size in x, y and z.
        return new NumberFunction3(f, f, f);
    }

    /** Builds a gradient from {time, r, g, b} and {time, alpha} keys. */
    private static Gradient gradient(float[][] rgb, float[][] alpha) {
        var g = new GradientColor();
        // Clears the keys a new GradientColor starts with, so the result holds only the keys
        // passed in.
        g.getRgbP().clear();
        for (var k : rgb) g.addRGB(k[0], k[1], k[2], k[3]);
        g.getAP().clear();
        for (var k : alpha) g.addAlpha(k[0], k[1]);
        return new Gradient(g);
    }

    /** Adds a single burst of {@code count} particles at time 0. */
    private static void burst(ParticleEmitter e, int count) {
        // Fires once at time 0: one cycle at probability 1, so the full count comes out every
        // time. The add appends to any bursts already configured.
        var b = new EmissionSetting.Burst();
        b.time = 0;
        b.setCount(NumberFunction.constant(count));
        b.cycles = 1;
        b.interval = 1;
        b.probability = 1;
        e.config.emission.getBursts().add(b);
    }
}
