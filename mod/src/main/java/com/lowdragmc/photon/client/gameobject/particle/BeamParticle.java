package com.lowdragmc.photon.client.gameobject.particle;

import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamConfig;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import org.joml.Vector3f;

/**
 * The band a beam emitter draws: from a start to the config's end turned by the emitter's frame, cut at what the
 * raycast mode stops at in the emitter's level.
 */
public class BeamParticle {
    private final BeamEmitter emitter;
    private final BeamConfig config;

    public BeamParticle(BeamEmitter emitter, BeamConfig config) {
        this.emitter = emitter;
        this.config = config;
    }

    /** Where the beam from {@code from} (world) ends: the config's end, or the nearest hit before it. */
    public Vector3f getRealEnd(Vector3f from) {
        var offset = emitter.transform().localToWorldMatrix().transformDirection(new Vector3f(config.getEnd()));
        var to = new Vector3f(from).add(offset);
        var mode = config.getRaycast();
        var level = emitter.getLevel();
        if (mode == BeamConfig.RaycastMode.NONE || level == null) return to;
        var query = CollisionQuery.get();
        var hit = new Contact();
        double nearest = Double.POSITIVE_INFINITY;
        Vector3f end = to;
        if (mode != BeamConfig.RaycastMode.ENTITIES && query.raycast(CollisionWorld.of(level), from.x, from.y, from.z, to.x, to.y, to.z,
                config.getRaycastBlockMode(), config.getRaycastFluidMode(), hit) == CollisionQuery.HIT) {
            nearest = hit.t;
            end = new Vector3f((float) hit.px, (float) hit.py, (float) hit.pz);
        }
        if (mode != BeamConfig.RaycastMode.BLOCKS) {
            float radius = config.getWidth().get(0, () -> 0.5f).floatValue();
            if (query.raycastEntities(level, from.x, from.y, from.z, to.x, to.y, to.z, radius, entity -> true, hit) && hit.t < nearest) {
                end = new Vector3f((float) hit.px, (float) hit.py, (float) hit.pz);
            }
        }
        return end;
    }
}
