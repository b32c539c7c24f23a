/*
 * Reads a binary glTF file into a Mesh. It walks the file's chunks to find the JSON description
 * and the binary buffer, then flattens each kept primitive of every mesh into unindexed position
 * and UV lists. Along the way it records where each mesh's floats start. Without animations the
 * rest mesh is returned; otherwise animate samples the first animation into per-frame position
 * arrays. floats decodes any accessor into a float array and serves positions, UVs, indices, key
 * times and key values alike.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A binary glTF ({@code .glb}) model: the triangles of its meshes, and the frames its first animation is sampled
 * into (left at 0, the keyframes the file has).
 */
@Getter
@Setter
public class AnimatedGltfModelSource extends ModelSource {
    /**
     * Chunk type tags, compared with the second int of each chunk header.
     */
    private static final int JSON = 0x4E4F534A, BIN = 0x004E4942;

    /**
     * The number of poses to sample evenly over the animation. Zero or below takes the first
     * sampler's keyframe times instead.
     */
    @Configurable(name = "AnimatedGltfModelSource.frames")
    private int frames;
    /** Each particle plays the animation from its own phase instead of all in step. */
    @Configurable(name = "AnimatedGltfModelSource.perParticlePhase")
    private boolean perParticlePhase;

    public AnimatedGltfModelSource(Identifier model) {
        super(model);
    }

    @Override
    public String type() {
        return "gltf";
    }

    @Override
    protected Mesh read(InputStream in) throws IOException {
        var data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // The first int must match the expected file tag; anything else is rejected before any
        // chunk is read.
        if (data.getInt(0) != 0x46546C67) throw new IOException("not a binary glTF file");
        JsonObject json = null;
        ByteBuffer bin = null;
        // Chunks start after a 12-byte header. Each chunk is an int length and an int type
        // followed by its data, and the loop ends once fewer than 8 bytes remain for a header.
        for (int at = 12; at + 8 <= data.limit(); ) {
            int length = data.getInt(at), type = data.getInt(at + 4);
            // The slice shares the file's bytes but starts big-endian, so its byte order is set
            // again.
            var chunk = data.slice(at + 8, length).order(ByteOrder.LITTLE_ENDIAN);
            if (type == JSON) json = JsonParser.parseString(StandardCharsets.UTF_8.decode(chunk).toString()).getAsJsonObject();
            else if (type == BIN) bin = chunk;
            // The next chunk starts past the 8-byte header plus the length rounded up to a
            // multiple of 4. A length of 13 advances 8 + 16 = 24 bytes.
            at += 8 + (length + 3 & ~3);
        }
        if (json == null || bin == null) throw new IOException("a glTF file without its JSON or binary chunk");
        var animations = json.getAsJsonArray("animations");
        // frames left at 0: the poses are at the times of the file's keyframes
        float[] keys = frames > 0 || animations == null || animations.isEmpty() ? null : floats(json, bin,
                animations.get(0).getAsJsonObject().getAsJsonArray("samplers").get(0).getAsJsonObject().get("input").getAsInt(), 1);
        // Positions hold three floats and UVs two floats for each emitted vertex, in draw order.
        var positions = new java.util.ArrayList<Float>();
        var uvs = new java.util.ArrayList<Float>();
        var meshes = json.getAsJsonArray("meshes");
        // where each mesh's vertices start (and end) among the positions
        int[] starts = new int[meshes.size() + 1];
        // The loop update stores positions.size() after each mesh. starts[m] to starts[m+1] is
        // therefore mesh m's span of floats (three per vertex), not a vertex count.
        for (int m = 0; m < meshes.size(); starts[++m] = positions.size()) {
            for (var element : meshes.get(m).getAsJsonObject().getAsJsonArray("primitives")) {
                var primitive = element.getAsJsonObject();
                // A primitive with an explicit mode other than 4 is skipped; one without a mode is
                // kept.
                if (primitive.has("mode") && primitive.get("mode").getAsInt() != 4) continue;
                var attributes = primitive.getAsJsonObject("attributes");
                float[] p = floats(json, bin, attributes.get("POSITION").getAsInt(), 3);
                // Without TEXCOORD_0, every vertex gets UV (0, 0) from a zeroed array sized two
                // floats per position.
                float[] uv = attributes.has("TEXCOORD_0") ? floats(json, bin, attributes.get("TEXCOORD_0").getAsInt(), 2) : new float[p.length / 3 * 2];
                int count = p.length / 3;
                // Indices are also read through floats and cast back. Each index emits its own
                // copy of the vertex, so the result is never indexed.
                float[] indices = primitive.has("indices") ? floats(json, bin, primitive.get("indices").getAsInt(), 1) : null;
                for (int i = 0, n = indices == null ? count : indices.length; i < n; i++) {
                    int v = indices == null ? i : (int) indices[i];
                    for (int c = 0; c < 3; c++) positions.add(p[v * 3 + c]);
                    uvs.add(uv[v * 2]);
                    uvs.add(uv[v * 2 + 1]);
                }
            }
        }
        if (animations == null || animations.isEmpty()) return new Mesh(unbox(positions), unbox(uvs));
        return animate(json, bin, animations.get(0).getAsJsonObject(), unbox(positions), unbox(uvs), starts, keys);
    }

    /**
     * The animation sampled into {@code frames} poses over its length, or (keys not null) at the keyframe times {@code keys}: each
     * node's channels move the meshes of that node.
     */
    private Mesh animate(JsonObject json, ByteBuffer bin, JsonObject animation, float[] rest, float[] uvs, int[] starts, float[] keys) {
        // The length is the latest final key time over all samplers: samplers ending at 1.5 and
        // 2.0 give 2.0.
        var samplers = animation.getAsJsonArray("samplers");
        float length = 0;
        for (var sampler : samplers) {
            float[] times = floats(json, bin, sampler.getAsJsonObject().get("input").getAsInt(), 1);
            length = Math.max(length, times[times.length - 1]);
        }
        var nodes = json.getAsJsonArray("nodes");
        var poses = new float[keys == null ? frames : keys.length][];
        for (int f = 0; f < poses.length; f++) {
            // Times are evenly spaced from 0 up to just before the end: 4 frames over a length of
            // 2.0 give 0, 0.5, 1.0 and 1.5.
            float time = keys == null ? length * f / frames : keys[f];
            // Each pose starts as a copy of the rest positions, so meshes that no node refers to
            // keep their rest place.
            var pose = poses[f] = rest.clone();
            for (int n = 0; n < nodes.size(); n++) {
                var node = nodes.get(n).getAsJsonObject();
                if (!node.has("mesh")) continue;
                // Translation 0, scale 1 and identity rotation stay for any property that none of
                // this node's channels targets. The matrix is built from this node's channels
                // alone.
                Vector3f translation = new Vector3f(), scale = new Vector3f(1), at = new Vector3f();
                var rotation = new Quaternionf();
                for (var element : animation.getAsJsonArray("channels")) {
                    var channel = element.getAsJsonObject();
                    var target = channel.getAsJsonObject("target");
                    if (!target.has("node") || target.get("node").getAsInt() != n) continue;
                    var sampler = samplers.get(channel.get("sampler").getAsInt()).getAsJsonObject();
                    // Key times and values are decoded again for every channel, node and frame;
                    // nothing is cached between them.
                    float[] times = floats(json, bin, sampler.get("input").getAsInt(), 1);
                    // the keys around the time, linearly between them
                    int k = 0;
                    while (k + 1 < times.length && times[k + 1] <= time) k++;
                    // Before the first key, k stays 0 and the clamp makes a equal 0. After the
                    // last key, next equals k. Either way the end value is held. With times 0, 1,
                    // 2 and time 1.5, k is 1, next is 2 and a is 0.5.
                    int next = Math.min(k + 1, times.length - 1);
                    float a = next == k ? 0 : Math.clamp((time - times[k]) / (times[next] - times[k]), 0, 1);
                    var path = target.get("path").getAsString();
                    // Rotation values are read four to an element, in quaternion x, y, z, w order,
                    // and translation and scale values three to an element. Translation and scale
                    // interpolate linearly, rotation spherically, and any other path is ignored.
                    float[] v = floats(json, bin, sampler.get("output").getAsInt(), path.equals("rotation") ? 4 : 3);
                    switch (path) {
                        case "translation" -> translation.set(v[k * 3], v[k * 3 + 1], v[k * 3 + 2]).lerp(new Vector3f(v[next * 3], v[next * 3 + 1], v[next * 3 + 2]), a);
                        case "scale" -> scale.set(v[k * 3], v[k * 3 + 1], v[k * 3 + 2]).lerp(new Vector3f(v[next * 3], v[next * 3 + 1], v[next * 3 + 2]), a);
                        case "rotation" -> rotation.set(v[k * 4], v[k * 4 + 1], v[k * 4 + 2], v[k * 4 + 3])
                                .slerp(new Quaternionf(v[next * 4], v[next * 4 + 1], v[next * 4 + 2], v[next * 4 + 3]), a);
                        default -> {}
                    }
                }
                // The matrix scales, then rotates, then translates each vertex.
                var matrix = new Matrix4f().translationRotateScale(translation, rotation, scale);
                int m = node.get("mesh").getAsInt();
                // Steps through this mesh's span three floats at a time, writing each transformed
                // vertex into the pose. A mesh used by several nodes is overwritten once per node,
                // and the last node wins.
                for (int i = starts[m]; i < starts[m + 1]; i += 3) {
                    matrix.transformPosition(rest[i], rest[i + 1], rest[i + 2], at);
                    pose[i] = at.x;
                    pose[i + 1] = at.y;
                    pose[i + 2] = at.z;
                }
            }
        }
        return new Mesh(rest, uvs, poses, length, perParticlePhase);
    }

    private static JsonObject accessor(JsonObject json, int index) {
        return json.getAsJsonArray("accessors").get(index).getAsJsonObject();
    }

    /** An accessor's elements of {@code width} components as floats; integer components read as unsigned (normalised when flagged). */
    private static float[] floats(JsonObject json, ByteBuffer bin, int index, int width) {
        var accessor = accessor(json, index);
        var view = json.getAsJsonArray("bufferViews").get(accessor.get("bufferView").getAsInt()).getAsJsonObject();
        int type = accessor.get("componentType").getAsInt();
        // Byte width of each component: 4 for 5126 and 5125, 2 for 5123 and 5122, 1 for any other
        // type.
        int size = type == 5126 || type == 5125 ? 4 : type == 5123 || type == 5122 ? 2 : 1;
        // Without a byteStride, elements are tightly packed: an element of three floats takes 12
        // bytes.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : size * width;
        // The view's and the accessor's byteOffset are added together; a missing one counts as 0.
        int start = offset(view) + offset(accessor);
        boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
        int count = accessor.get("count").getAsInt();
        var out = new float[count * width];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < width; c++) {
                int at = start + i * stride + c * size;
                float value = switch (type) {
                    case 5126 -> bin.getFloat(at);
                    // Masking into a long reads the int as unsigned, so 0xFFFFFFFF becomes
                    // 4294967295 instead of -1 before the conversion to float.
                    case 5125 -> bin.getInt(at) & 0xFFFFFFFFL;
                    case 5123 -> bin.getShort(at) & 0xFFFF;
                    case 5122 -> bin.getShort(at);
                    case 5121 -> bin.get(at) & 0xFF;
                    default -> bin.get(at);
                };
                // Normalised integers are divided by their type's maximum: an unsigned short 65535
                // becomes 1.0 and an unsigned byte 128 becomes about 0.502. Floats are never
                // divided.
                if (normalized && type != 5126) value /= type == 5123 ? 65535 : type == 5121 ? 255 : type == 5122 ? 32767 : 127;
                out[i * width + c] = value;
            }
        }
        return out;
    }

    private static int offset(JsonObject object) {
        return object.has("byteOffset") ? object.get("byteOffset").getAsInt() : 0;
    }

    private static float[] unbox(java.util.List<Float> values) {
        var out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
