/*
 * A named section: where it starts, how many passes it plays, what follows it, and a target name.
 * The setters keep repeat at zero or above and target non-null. write and read round-trip all five
 * fields, with read filling defaults for missing ones. Nothing overrides equals, so two sections
 * with the same fields are still different sections.
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.nbt.CompoundTag;

/**
 * A named section of a timeline: it starts at {@link #start()}, plays {@link #repeat()} passes
 * (0 = until advanced) and then goes on as {@link #then()} says. Compared by identity.
 */
public class TimelineSection {
    public enum Then { LINEAR, END, GOTO }

    private String name;
    private double start;
    /**
     * One pass by default. 0 means the section plays until it is advanced.
     */
    private int repeat = 1;
    private Then then = Then.LINEAR;
    /**
     * Never null. The setter turns null into "", so callers can test isEmpty without a null check.
     */
    private String target = "";

    public TimelineSection(String name, double start) {
        this.name = name;
        this.start = start;
    }

    public String name() { return name; }

    public TimelineSection name(String name) {
        this.name = name;
        return this;
    }

    public double start() { return start; }

    public TimelineSection start(double start) {
        this.start = start;
        return this;
    }

    public int repeat() { return repeat; }

    public TimelineSection repeat(int repeat) {
        // Negative counts clamp to 0. For example, repeat(-2) stores 0, which plays the section
        // until it is advanced.
        this.repeat = Math.max(0, repeat);
        return this;
    }

    public Then then() { return then; }

    public TimelineSection then(Then then) {
        this.then = then;
        return this;
    }

    public String target() { return target; }

    public TimelineSection target(String target) {
        this.target = target == null ? "" : target;
        return this;
    }

    /**
     * The copy has equal fields but is a distinct section, because sections compare by identity.
     */
    public TimelineSection copy() {
        return new TimelineSection(name, start).repeat(repeat).then(then).target(target);
    }

    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("name", name);
        tag.putDouble("start", start);
        tag.putInt("repeat", repeat);
        tag.putString("then", then.name());
        // An empty target is left out, and read restores it as "".
        if (!target.isEmpty()) tag.putString("target", target);
        return tag;
    }

    static TimelineSection read(CompoundTag tag) {
        Then then;
        // An unknown or missing "then" name falls back to LINEAR rather than failing the whole
        // read.
        try {
            then = Then.valueOf(tag.getStringOr("then", "LINEAR"));
        } catch (IllegalArgumentException e) {
            then = Then.LINEAR;
        }
        // The repeat passes through the setter, so a stored negative count also reads back as 0.
        return new TimelineSection(tag.getStringOr("name", ""), tag.getDoubleOr("start", 0))
                .repeat(tag.getIntOr("repeat", 1)).then(then).target(tag.getStringOr("target", ""));
    }
}
