package com.lowdragmc.photon.client.gameobject.particle.aratrail;

import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailConfig;
import com.lowdragmc.photon.client.gameobject.FXObject;
import net.minecraft.world.level.ClipContext;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a trail, oldest first; the last is the head, at the object it follows.
 */
public class AraTrailParticle {
    /** One point of the trail, in world space. */
    public static class Point {
        public final Vector3f position;
        public final Vector3f velocity = new Vector3f();
        public float age;

        Point(Vector3f position) {
            this.position = new Vector3f(position);
        }
    }

    /** The trail's object, whose level the points rest in. */
    private final FXObject emitter;
    private final AraTrailConfig config;
    private final List<Point> points = new ArrayList<>();

    public AraTrailParticle(FXObject emitter, AraTrailConfig config) {
        this.emitter = emitter;
        this.config = config;
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * One update of {@code dt} ticks: the points age and the dead ones go, the laid ones move by the physics, and
     * while {@code emitting} the head follows {@code head}, laying a new point once it is far enough from the last.
     */
    public void update(Vector3f head, float dt, boolean emitting) {
        for (Point point : points) point.age += dt;
        points.removeIf(point -> point.age >= config.time);
        var physics = config.physicsSetting;
        if (physics.isEnable()) {
            int laid = emitting ? points.size() - 1 : points.size();
            for (int i = 0; i < laid; i++) move(points.get(i), dt / 20);
        }
        if (!emitting) return;
        int n = points.size();
        if (n < 2 || points.get(n - 2).position.distance(head) >= config.getMinVertexDistance()) {
            points.add(new Point(head));
        } else {
            points.get(n - 1).position.set(head);
            points.get(n - 1).age = 0;
        }
    }

    /** A laid point falls by the gravity for {@code seconds}, stopping on the first block in its way. */
    private void move(Point point, float seconds) {
        var physics = config.physicsSetting;
        point.velocity.fma(seconds, physics.gravity);
        var to = new Vector3f(point.velocity).mul(seconds).add(point.position);
        var level = emitter.getLevel();
        var hit = new Contact();
        if (physics.collideWithBlocks && level != null && CollisionQuery.get().raycast(CollisionWorld.of(level),
                point.position.x, point.position.y, point.position.z, to.x, to.y, to.z,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hit) == CollisionQuery.HIT) {
            float r = physics.collisionRadius;
            to.set((float) (hit.px + hit.nx * r), (float) (hit.py + hit.ny * r), (float) (hit.pz + hit.nz * r));
            point.velocity.zero();
        }
        point.position.set(to);
    }

    public void clear() {
        points.clear();
    }
}
