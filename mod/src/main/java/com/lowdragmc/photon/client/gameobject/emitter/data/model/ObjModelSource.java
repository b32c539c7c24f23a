/*
 * Turns Wavefront OBJ text into a flat triangle mesh. It reads line by line, collecting "v"
 * positions and "vt" coordinates into lookup tables. Each "f" line is expanded into triangles
 * whose corners copy entries from those tables. The collected rows are then flattened into the
 * arrays of a Mesh. Any other line is ignored.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.model;

import net.minecraft.resources.Identifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A Wavefront {@code .obj} model: its vertex positions, texture coordinates and faces (polygons as fans). */
public class ObjModelSource extends ModelSource {
    public ObjModelSource(Identifier model) {
        super(model);
    }

    @Override
    public String type() {
        return "obj";
    }

    @Override
    protected Mesh read(InputStream in) throws IOException {
        List<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>();
        List<float[]> outPositions = new ArrayList<>(), outUvs = new ArrayList<>();
        var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            var parts = line.trim().split("\\s+");
            switch (parts[0]) {
                case "v" -> positions.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                // V is stored as 1 - v to flip its axis, and a "vt" with only one coordinate gets
                // V 0.
                case "vt" -> uvs.add(new float[]{Float.parseFloat(parts[1]), parts.length > 2 ? 1 - Float.parseFloat(parts[2]) : 0});
                case "f" -> {
                    // a polygon v/vt/vn … as a fan of triangles from its first corner
                    for (int i = 2; i + 1 < parts.length; i++) {
                        // The corners are the first corner, then i and i + 1: for "f 1 2 3 4", i =
                        // 2 gives (1, 2, 3) and i = 3 gives (1, 3, 4).
                        for (String corner : new String[]{parts[1], parts[i], parts[i + 1]}) {
                            var index = corner.split("/");
                            outPositions.add(positions.get(index(index[0], positions.size())));
                            // A corner with no texture index, such as "5" or "5//2", gets UV (0,
                            // 0), so outUvs keeps one row per entry of outPositions.
                            outUvs.add(index.length > 1 && !index[1].isEmpty() ? uvs.get(index(index[1], uvs.size())) : new float[2]);
                        }
                    }
                }
                default -> {}
            }
        }
        return new Mesh(flatten(outPositions), flatten(outUvs));
    }

    /** A 1-based index, or a negative one counted back from the end. */
    private static int index(String text, int count) {
        int i = Integer.parseInt(text);
        // For example, "1" becomes 0, and "-1" with 5 entries becomes 4, the last one.
        return i < 0 ? count + i : i - 1;
    }

    private static float[] flatten(List<float[]> rows) {
        // The width is taken from the first row, so positions flatten at 3 floats each and UVs at
        // 2, while no rows give an empty array.
        int width = rows.isEmpty() ? 0 : rows.getFirst().length;
        var out = new float[rows.size() * width];
        for (int i = 0; i < rows.size(); i++) System.arraycopy(rows.get(i), 0, out, i * width, width);
        return out;
    }
}
