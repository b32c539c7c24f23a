// Stand-in for the maker library's colour gradient: colour keys {t, r, g, b} and alpha keys {t, a} over [0, 1],
// linear between keys; it starts white and opaque.
package com.lowdragmc.lowdraglib2.math;

import org.joml.Vector2f;
import org.joml.Vector4f;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GradientColor {
    private final List<Vector4f> rgbP = new ArrayList<>(List.of(new Vector4f(0, 1, 1, 1), new Vector4f(1, 1, 1, 1)));
    private final List<Vector2f> aP = new ArrayList<>(List.of(new Vector2f(0, 1), new Vector2f(1, 1)));

    public List<Vector4f> getRgbP() { return rgbP; }

    public List<Vector2f> getAP() { return aP; }

    public void addRGB(float t, float r, float g, float b) {
        rgbP.add(new Vector4f(t, r, g, b));
        rgbP.sort(Comparator.comparingDouble(v -> v.x));
    }

    public void addAlpha(float t, float a) {
        aP.add(new Vector2f(t, a));
        aP.sort(Comparator.comparingDouble(v -> v.x));
    }

    /** The colour at {@code t} as ARGB. */
    public int getColor(float t) {
        float r = 1, g = 1, b = 1, a = 1;
        for (int i = 0; i < rgbP.size(); i++) {
            var k = rgbP.get(i);
            if (i == 0 && t <= k.x || i == rgbP.size() - 1) { r = k.y; g = k.z; b = k.w; break; }
            var n = rgbP.get(i + 1);
            if (t <= n.x) {
                float f = n.x == k.x ? 0 : (t - k.x) / (n.x - k.x);
                r = k.y + (n.y - k.y) * f; g = k.z + (n.z - k.z) * f; b = k.w + (n.w - k.w) * f;
                break;
            }
        }
        for (int i = 0; i < aP.size(); i++) {
            var k = aP.get(i);
            if (i == 0 && t <= k.x || i == aP.size() - 1) { a = k.y; break; }
            var n = aP.get(i + 1);
            if (t <= n.x) {
                a = k.y + (n.y - k.y) * (n.x == k.x ? 0 : (t - k.x) / (n.x - k.x));
                break;
            }
        }
        return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }
}
