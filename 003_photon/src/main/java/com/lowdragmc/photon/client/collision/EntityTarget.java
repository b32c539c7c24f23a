package com.lowdragmc.photon.client.collision;

/**
 * An entity's bounding box and per-step motion as a collision target; {@code trigger}
 * marks it as a trigger target.
 */
public record EntityTarget(
        Object entity,
        int id,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ,
        double motionX,
        double motionY,
        double motionZ,
        boolean trigger) {}
