package com.lowdragmc.photon.client.light;

/**
 * A light of the frame: a point or a spot at a world position, with a colour, an intensity, a range and whether it
 * casts shadows. Set fluently; lights live in {@link PhotonLights}.
 */
public class DynamicLight {
    public double x, y, z;
    public float r = 1, g = 1, b = 1;
    public float intensity = 1;
    public float range = 8;
    public boolean shadows;
    /** For a spot: the direction it points to and its cone's inner and outer angles in degrees; a point has none. */
    public float dirX, dirY = -1, dirZ;
    public float innerAngle, outerAngle;
    public boolean spot;
    /** The size of the emitting surface, which softens shadows. */
    public float sourceRadius;
    /** How strongly the light lights the air around it (0: not at all). */
    public float volumetric;

    public DynamicLight at(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public DynamicLight color(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
        return this;
    }

    public DynamicLight intensity(float intensity) {
        this.intensity = intensity;
        return this;
    }

    public DynamicLight range(float range) {
        this.range = range;
        return this;
    }

    public DynamicLight shadows(boolean shadows) {
        this.shadows = shadows;
        return this;
    }

    public DynamicLight spot(float dirX, float dirY, float dirZ, float innerAngle, float outerAngle) {
        this.spot = true;
        this.dirX = dirX;
        this.dirY = dirY;
        this.dirZ = dirZ;
        this.innerAngle = innerAngle;
        this.outerAngle = outerAngle;
        return this;
    }

    public DynamicLight sourceRadius(float sourceRadius) {
        this.sourceRadius = sourceRadius;
        return this;
    }

    public DynamicLight volumetric(float volumetric) {
        this.volumetric = volumetric;
        return this;
    }

    @Override
    public String toString() {
        return (spot ? "spot" : "point") + " light at " + x + " " + y + " " + z + ", colour " + r + " " + g + " " + b
                + ", intensity " + intensity + ", range " + range + (shadows ? ", shadows" : "");
    }
}
