package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

/**
 * A cubic Bezier from (x0, y0) to (x1, y1) with control points (cx0, cy0) and (cx1, cy1), all in
 * the unit square.
 */
public class ECBCurves {
    final float[] points;

    public ECBCurves(float x0, float y0, float cx0, float cy0, float cx1, float cy1, float x1, float y1) {
        this.points = new float[]{x0, y0, cx0, cy0, cx1, cy1, x1, y1};
    }

    private static float bezier(float a, float b, float c, float d, float s) {
        float u = 1 - s;
        return u * u * u * a + 3 * u * u * s * b + 3 * u * s * s * c + s * s * s * d;
    }

    /** The curve's y at x, found by bisection on the curve parameter (x grows along the curve). */
    public float evaluate(float x) {
        float[] p = points;
        if (x <= p[0]) return p[1];
        if (x >= p[6]) return p[7];
        float lo = 0, hi = 1;
        for (int i = 0; i < 32; i++) {
            float mid = (lo + hi) / 2;
            if (bezier(p[0], p[2], p[4], p[6], mid) < x) lo = mid;
            else hi = mid;
        }
        return bezier(p[1], p[3], p[5], p[7], (lo + hi) / 2);
    }
}
