package com.lowdragmc.photon.client.collision;

import net.minecraft.util.Mth;

/** DDA cell walk (Amanatides-Woo): the cells a segment crosses, stepping between planes. */
final class CellWalk {

    int x, y, z;
    private int stepX, stepY, stepZ;
    private double deltaX, deltaY, deltaZ;
    private double nextX, nextY, nextZ;

    void start(double mcx, double mcy, double mcz, double mmcx, double mmcy, double mmcz) {
        // Both endpoints are pushed slightly outward along the segment, so a path flush with a face
        // still covers the cells at its ends.
        double ax = Mth.lerp(-1.0E-7, mcx, mmcx), ay = Mth.lerp(-1.0E-7, mcy, mmcy), az = Mth.lerp(-1.0E-7, mcz, mmcz);
        double bx = Mth.lerp(-1.0E-7, mmcx, mcx) - ax, by = Mth.lerp(-1.0E-7, mmcy, mcy) - ay;
        double bz = Mth.lerp(-1.0E-7, mmcz, mcz) - az;
        x = Mth.floor(ax);
        y = Mth.floor(ay);
        z = Mth.floor(az);
        stepX = Mth.sign(bx);
        stepY = Mth.sign(by);
        stepZ = Mth.sign(bz);
        deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / bx;
        deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / by;
        deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / bz;
        nextX = deltaX * (stepX > 0 ? 1 - Mth.frac(ax) : Mth.frac(ax));
        nextY = deltaY * (stepY > 0 ? 1 - Mth.frac(ay) : Mth.frac(ay));
        nextZ = deltaZ * (stepZ > 0 ? 1 - Mth.frac(az) : Mth.frac(az));
    }

    /** Steps to the next cell; {@code false} once past the endpoint. */
    boolean next() {
        if (!(nextX <= 1) && !(nextY <= 1) && !(nextZ <= 1)) return false;
        if (nextX < nextY) {
            if (nextX < nextZ) { x += stepX; nextX += deltaX; } else { z += stepZ; nextZ += deltaZ; }
        } else {
            if (nextY < nextZ) { y += stepY; nextY += deltaY; } else { z += stepZ; nextZ += deltaZ; }
        }
        return true;
    }
}
