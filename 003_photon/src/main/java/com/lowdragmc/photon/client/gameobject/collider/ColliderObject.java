/*
 * Turns the collider's config and transform into a ColliderTarget for collision queries, and draws
 * its wireframe in the editor. target() reads the local-to-world matrix and samples the world
 * center once per clock tick to get the motion per tick. It then builds a plane, sphere or box
 * target, attaches the world axes as its frame, and marks it moving when the motion is nonzero.
 * The runtime values are created lazily and reached through RUNTIME_BINDINGS; reset clears them
 * and the motion sample, so the next target starts at rest.
 */
package com.lowdragmc.photon.client.gameobject.collider;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.collision.ColliderTarget;
import com.lowdragmc.photon.client.collision.CollisionDebug;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.property.ConfigValueType;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.RuntimeBinding;
import com.lowdragmc.photon.gui.editor.view.scene.SceneView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The three collider primitives share the transform semantics used by the editor: translation selects the
 * center, and local X/Y/Z axes define the plane normal, box faces and the collider frame.
 */
@ParametersAreNonnullByDefault
public class ColliderObject extends FXObject {
    public final static IGuiTexture ICON = Icons.icon("photon", "collider");
    @LDLRegisterClient(name = "collider", registry = "photon:fx_object")
    public final static FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new ColliderObject();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }

        @Override
        public List<RuntimeBinding> runtimeBindings() {
            return RUNTIME_BINDINGS;
        }
    };

    /**
     * Each accessor casts its argument to ColliderObject, so these bindings only work on objects
     * of this type; they expose the runtime radius and trigger under the config's field names.
     */
    public static final List<RuntimeBinding> RUNTIME_BINDINGS = List.of(
            new RuntimeBinding("radius", "ColliderConfig.radius", ConfigValueType.FLOAT,
                    object -> ((ColliderObject) object).runtime().radius),
            new RuntimeBinding("trigger", "ColliderConfig.trigger", ConfigValueType.BOOL,
                    object -> ((ColliderObject) object).runtime().trigger));

    @Persisted(subPersisted = true)
    public final ColliderConfig config = new ColliderConfig();
    /**
     * Created on the first call to runtime() and kept for the object's life; reset only clears it.
     */
    private ColliderConfig.Runtime runtime;
    /**
     * Long.MIN_VALUE means there is no previous sample, so the next sample gives zero motion.
     */
    private long sampledAt = Long.MIN_VALUE;
    private final Vector3f sampledCenter = new Vector3f();
    private final Vector3f motion = new Vector3f();

    /**
     * Lazily creates the runtime, so bindings, target() and drawGizmo all share one instance.
     */
    public ColliderConfig.Runtime runtime() {
        if (runtime == null) runtime = config.createRuntime();
        return runtime;
    }

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public IGuiTexture getIcon() {
        return ICON;
    }

    @Override
    public void buildConfigurator(ConfiguratorGroup father) {
        super.buildConfigurator(father);
        config.buildConfigurator(father);
    }

    @Override
    public void reset() {
        super.reset();
        // Resetting sampledAt as well means the first target after a reset carries no motion from
        // before it.
        if (runtime != null) runtime.clear();
        sampledAt = Long.MIN_VALUE;
        motion.zero();
    }

    @Nullable
    public ColliderTarget target() {
        var id = transform().id();
        // XORs the two halves of the transform's UUID and keeps the low 48 bits, so the key is
        // never negative and stays stable for the same transform.
        long sortKey = (id.getMostSignificantBits() ^ id.getLeastSignificantBits()) & 0xFFFFFFFFFFFFL;
        var matrix = transform().localToWorldMatrix();
        // Mapping the origin gives the world center; the three direction images are the
        // world-space local axes, and their lengths are the axis scales.
        var center = matrix.transformPosition(new Vector3f());
        var x = matrix.transformDirection(new Vector3f(1, 0, 0));
        var y = matrix.transformDirection(new Vector3f(0, 1, 0));
        var z = matrix.transformDirection(new Vector3f(0, 0, 1));
        // A non-finite transform yields no target and drops the motion sample, so the next valid
        // frame does not measure a jump from stale data.
        if (!center.isFinite() || !x.isFinite() || !y.isFinite() || !z.isFinite()) {
            sampledAt = Long.MIN_VALUE;
            return null;
        }
        long now = clock();
        // Samples at most once per tick, so repeated calls in the same tick reuse the stored
        // motion; motion is only measured when the previous sample is exactly one tick old, and
        // any gap gives zero.
        if (sampledAt != now) {
            motion.zero();
            if (sampledAt == now - 1L) {
                // Writes center minus the previous center into motion and leaves center unchanged.
                // For example, a step of (3, 0, 3) has a squared length of 18, which is over 16 (4
                // units), so it is zeroed below.
                center.sub(sampledCenter, motion);
                // Treat large jumps as teleports rather than motion.
                if (motion.lengthSquared() > 16.0D) motion.zero();
            }
            sampledCenter.set(center);
            sampledAt = now;
        }
        boolean trigger = runtime().trigger.get();
        ColliderTarget target = switch (config.getShape()) {
            case Plane -> {
                // For an unscaled frame, z cross x is +Y: (0,0,1) x (1,0,0) = (0,1,0). The result
                // is flipped if it opposes y. If z and x are parallel it falls back to y, and if y
                // is also degenerate there is no target.
                var normal = new Vector3f(z).cross(x);
                if (normal.dot(y) < 0) normal.negate();
                if (normal.lengthSquared() < 1.0e-12) normal.set(y);
                if (normal.lengthSquared() < 1.0e-12) yield null;
                yield ColliderTarget.plane(
                        sortKey, this, trigger, center.x, center.y, center.z, normal.x, normal.y, normal.z);
            }
            case Sphere -> {
                // Scale the radius by the largest axis scale of the transform.
                double radius = runtime().radius.get() * Math.max(x.length(), Math.max(y.length(), z.length()));
                // Radius 0.5 with axis scales (2, 1, 1) gives 1.0; a result that is not positive
                // gives no target.
                yield radius > 0 ? ColliderTarget.sphere(
                        sortKey, this, trigger, center.x, center.y, center.z, radius) : null;
            }
            // Box: the world axes are passed as x, y and z triples. Each half extent is half the
            // size times that axis's scale, so a size of 1 with X scaled by 3 gives 1.5.
            default -> {
                Vector3f size = config.size;
                var faces = new double[] {x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z};
                yield ColliderTarget.box(sortKey, this, trigger, center.x, center.y, center.z,
                        faces, size.x / 2 * x.length(), size.y / 2 * y.length(), size.z / 2 * z.length());
            }
        };
        if (target == null) return null;
        // Every shape gets the same frame: the world local axes, unnormalized.
        target = target.framed(new double[] {x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z});
        // A target is only marked as moving when the sampled motion is nonzero.
        return motion.lengthSquared() == 0 ? target
                : target.moving(motion.x, motion.y, motion.z);
    }

    /**
     * Inside an effect runtime every collider takes its tick from the root object, so all of them
     * share one clock for motion sampling; objects ticked by hand, without their root, go by their own.
     */
    private long clock() {
        // The root's tick is used only when it is positive; otherwise the collider falls back to
        // its own last tick.
        return getScene() instanceof FXRuntime runtime && runtime.root instanceof FXObject root && root.getLastTick() > 0
                ? root.getLastTick()
                : getLastTick();
    }

    @Override
    public void drawEditorAfterWorld(SceneView.ParticleSceneEditor scene, RenderUtils.ImmediateDraw draw, float partialTicks) {
        // Drawn when shapes are visible in the scene view or collision debugging is on.
        if (scene.sceneView().isShapeVisible() || CollisionDebug.enabled) {
            drawGizmo(draw);
        }
    }

    public void drawGizmo(RenderUtils.ImmediateDraw draw) {
        var poseStack = new PoseStack();
        // Trigger colliders draw in bright cyan and solid ones in green.
        int color = runtime().trigger.get() ? ColorPattern.BRIGHT_CYAN.color : ColorPattern.GREEN.color;
        var shape = config.getShape();
        // A sphere is drawn with translation only and a radius scaled by the largest axis scale,
        // as in target(), so it stays round under non-uniform scale.
        if (shape == ColliderConfig.Shape.Sphere) {
            var matrix = transform().localToWorldMatrix();
            var center = matrix.transformPosition(new Vector3f());
            float scale = Math.max(matrix.transformDirection(new Vector3f(1, 0, 0)).length(),
                    Math.max(matrix.transformDirection(new Vector3f(0, 1, 0)).length(),
                            matrix.transformDirection(new Vector3f(0, 0, 1)).length()));
            poseStack.translate(center.x, center.y, center.z);
            CollisionGizmos.draw(poseStack, draw, CollisionGizmos.colliderLines(
                    shape, config.size, runtime().radius.get() * scale), color, 4);
            return;
        }
        // Plane and box lines go through the full matrix, so the grid and box take the transform's
        // rotation and scale, as their targets do.
        poseStack.mulPose(transform().localToWorldMatrix());
        CollisionGizmos.draw(poseStack, draw, CollisionGizmos.colliderLines(
                shape, config.size, runtime().radius.get()), color, 4);
    }
}
