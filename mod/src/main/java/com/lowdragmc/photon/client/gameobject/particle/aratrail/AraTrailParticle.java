package com.lowdragmc.photon.client.gameobject.particle.aratrail;

import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionScene;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailConfig;
import com.lowdragmc.photon.client.gameobject.FXObject;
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
        /** Ticks since the point was laid. */
        public float age;

        Point(Vector3f position) {
            this.position = new Vector3f(position);
        }
    }

    /** The trail's object, whose level the points rest in. */
    private final FXObject emitter;
    private final AraTrailConfig config;
    private final List<Point> points = new ArrayList<>();
    private static final CollisionScene.Stats STATS = new CollisionScene.Stats();

    public AraTrailParticle(FXObject emitter, AraTrailConfig config) {
        this.emitter = emitter;
        this.config = config;
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * One update of {@code dt} ticks: the points age and the dead ones go, while {@code emitting} the head follows
     * {@code head}, laying a new point once it is far enough from the last, and the laid ones move by the physics.
     */
    public void update(Vector3f head, float dt, boolean emitting) {
        for (Point point : points) point.age += dt;
        points.removeIf(point -> point.age >= config.time * 20);
        int n = points.size();
        if (emitting && (n < 2 || points.get(n - 2).position.distance(head) >= config.getMinVertexDistance())) {
            points.add(new Point(head));
        } else if (emitting) {
            points.get(n - 1).position.set(head);
            points.get(n - 1).age = 0;
        }
        if (config.physicsSetting.isEnable()) {
            int laid = emitting ? points.size() - 1 : points.size();
            for (int i = 0; i < laid; i++) move(points.get(i), dt / 20);
        }
    }

    /**
     * A laid point falls by the gravity for {@code seconds}. Colliding with blocks, it is a box of the collision radius:
     * pushed out of the blocks it is in, then stopped on the first one in its way.
     */
    private void move(Point point, float seconds) {
        var physics = config.physicsSetting;
        point.velocity.fma(seconds, physics.gravity);
        var step = new Vector3f(point.velocity).mul(seconds);
        var level = emitter.getLevel();
        if (physics.collideWithBlocks && level != null) {
            var scene = new CollisionScene(CollisionWorld.of(level), 1, null, CollisionScene.NO_ENTITIES, CollisionScene.NO_COLLIDERS, STATS);
            var query = CollisionQuery.get();
            var p = point.position;
            double r = physics.collisionRadius;
            double[] push = new double[3];
            if (query.depenetrate(scene, p.x, p.y, p.z, r, r, r, 1, 2 * r, push)) p.add((float) push[0], (float) push[1], (float) push[2]);
            var hit = new Contact();
            if (query.cast(scene, p.x, p.y, p.z, r, r, r, step.x, step.y, step.z, 1, null, hit) == CollisionQuery.HIT) {
                step.mul((float) hit.t);
                point.velocity.zero();
            }
            query.reset();
        }
        point.position.add(step);
    }

    public void clear() {
        points.clear();
    }
}
