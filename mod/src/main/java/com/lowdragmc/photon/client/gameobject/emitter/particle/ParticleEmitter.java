package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.collision.*;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.FXObjectType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.CollisionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.lowdragmc.photon.client.gameobject.particle.aratrail.AraTrailParticle;
import com.lowdragmc.photon.client.light.DynamicLight;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.ModelSource;
import com.lowdragmc.photon.client.postfx.PhotonPostFX;
import com.lowdragmc.photon.client.render.PhotonBakeWork;
import com.lowdragmc.photon.client.render.PhotonDistanceSort;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Emits particles by its emission settings from its shape, moves them by its physics settings and
 * collides them with the level's blocks and fluids, the effect's colliders and entities.
 */
public class ParticleEmitter extends FXObject implements IParticleEmitter {
    public static final IGuiTexture ICON = Icons.icon("photon", "particle");
    @LDLRegisterClient(name = "particle", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new ParticleEmitter();
        }

        @Override
        public IGuiTexture icon() {
            return ICON;
        }
    };
    /** During a parallel update, the collision events of each particle, to hand on after it. */
    @Nullable
    private volatile java.util.Map<TileParticle, List<CollisionEvent>> deferred;
    /** Dedupe memories shared by the emitters of one group. */
    private static final Map<String, ContactMemory> GROUPS = new ConcurrentHashMap<>();

    /** Receives the collision events of this emitter's particles. */
    @FunctionalInterface
    public interface CollisionListener {
        void onCollision(@Nullable IEffectExecutor effect, IParticle particle, CollisionEvent event);
    }

    @Persisted
    @Configurable(name = "ParticleEmitter.config", subConfigurable = true)
    public final ParticleConfig config = new ParticleConfig();
    private final List<TileParticle> particles = new ArrayList<>();
    /** The trail behind each particle, kept after the particle dies until its last point has. */
    private final Map<TileParticle, AraTrailParticle> trails = new LinkedHashMap<>();
    private final List<CollisionListener> listeners = new CopyOnWriteArrayList<>();
    private final ContactMemory memory = new ContactMemory();
    private final Map<TileParticle, ContactMemory> perParticle = new WeakHashMap<>();
    private final CollisionScene.Stats stats = new CollisionScene.Stats();
    private final RandomSource random = RandomSource.create();
    @Nullable
    private ParticleConfig.Runtime runtime;
    private float age, pending;
    private boolean windingDown;
    /** Whether the last update stepped the particles on worker threads. */
    private boolean collisionParallel;

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    public ParticleConfig.Runtime runtime() {
        if (runtime == null) runtime = config.createRuntime();
        return runtime;
    }

    public Map<String, List<TileParticle>> getParticles() {
        return Map.of("particles", Collections.unmodifiableList(particles));
    }

    @Override
    public int getParticleAmount() {
        return particles.size();
    }

    /** Ticks the emitter has run since its start; a looping emitter's cycles go on counting. */
    public float getAge() {
        return age;
    }

    /** Where the emitter is in its duration: a looping one starts it over each cycle. */
    private float cycleAge() {
        return config.isLooping() && config.getDuration() > 0 ? age % config.getDuration() : age;
    }

    public boolean isWindingDown() {
        return windingDown;
    }

    @Override
    public void setRandomSeed(long seed) {
        random.setSeed(seed);
    }

    public void addCollisionListener(CollisionListener listener) {
        listeners.add(listener);
    }

    public boolean wantsCollisionEvents() {
        return !listeners.isEmpty();
    }

    /**
     * Hands a collision to the listeners, once per contact and event type within the dedupe cooldown; returns whether
     * it passed, so that it gates the sub-emitters too.
     */
    public boolean reportCollision(TileParticle particle, CollisionEvent event) {
        var parallelEvents = deferred;
        if (parallelEvents != null) {
            // a parallel update: kept with its particle, handed on in particle order once the update is done
            parallelEvents.computeIfAbsent(particle, p -> new ArrayList<>()).add(event);
            return true;
        }
        if (listeners.isEmpty() && !config.subEmitters.isEnable()) return true;
        CollisionSetting.Events events = config.physics.collision.events;
        // a group's emitters share the level's clock; the others go by the emitter's own ticks
        long tick = events.getDedupe() == CollisionSetting.Dedupe.PerGroup && getLevel() != null ? getLevel().getGameTime() : getLastTick();
        long identity = event.identity() * 4 + event.type().ordinal();
        boolean report = switch (events.getDedupe()) {
            case Off -> true;
            case PerParticle -> perParticle.computeIfAbsent(particle, p -> new ContactMemory()).tryReport(identity, tick, events.getCooldown());
            case PerEmitter -> memory.tryReport(identity, tick, events.getCooldown());
            case PerGroup -> GROUPS.computeIfAbsent(events.getGroup(), g -> new ContactMemory()).tryReport(identity, tick, events.getCooldown());
        };
        if (!report) return false;
        for (CollisionListener listener : listeners) listener.onCollision(effectExecutor, particle, event);
        return true;
    }

    private boolean emitting() {
        return !windingDown && (config.isLooping() || age < config.getDuration());
    }

    @Override
    public boolean isPlaying() {
        return !removed && (!particles.isEmpty() || !trails.isEmpty() || emitting());
    }

    @Override
    protected void updateTick() {
        float dt = timeScale();
        if (dt <= 0) return;
        if (emitting()) emit(dt);
        age += dt;
        update(dt);
        if (config.trails.isEnable()) updateTrails(dt);
        particles.removeIf(TileParticle::isRemoved);
        if (windingDown && particles.isEmpty() && trails.isEmpty()) super.remove(true);
    }

    /** Each live particle's trail follows it; the trails of dead ones fade out. */
    private void updateTrails(float dt) {
        for (TileParticle particle : particles) trails.computeIfAbsent(particle, p -> new AraTrailParticle(this, config.trails.current()));
        trails.entrySet().removeIf(entry -> {
            var particle = entry.getKey();
            entry.getValue().update(particle.getWorldPos(), dt, !particle.isRemoved());
            return particle.isRemoved() && entry.getValue().getPoints().isEmpty();
        });
    }

    private void emit(float dt) {
        float cycle = cycleAge();
        float t = config.getDuration() <= 0 ? 0 : cycle / config.getDuration();
        var emission = config.emission;
        pending += emission.getEmissionRate().get(t, random::nextFloat).floatValue() * dt;
        int count = (int) pending;
        pending -= count;
        for (var burst : emission.getBursts()) {
            for (int i = burst.firesIn(cycle, cycle + dt); i > 0; i--) {
                if (random.nextFloat() < burst.probability) count += burst.getCount().get(t, random::nextFloat).intValue();
            }
        }
        for (int i = 0; i < count && particles.size() < config.getMaxParticles(); i++) spawn(t);
    }

    private void spawn(float t) {
        var particle = new TileParticle(this, runtime(), RandomSource.create(random.nextLong()));
        Vector3f position = new Vector3f(), direction = new Vector3f();
        config.shape.getShape().nextPosVel(particle.randomSource, position, direction);
        position.mul(config.shape.getScale().get(t, particle.randomSource::nextFloat));
        particle.startColor = config.getStartColor().get(t, particle.randomSource::nextFloat).intValue();
        particle.lifetime = config.getStartLifetime().get(t, particle.randomSource::nextFloat).floatValue();
        var size = config.getStartSize().get(t, particle.randomSource::nextFloat);
        particle.sizeX = particle.startSizeX = size.x;
        particle.sizeY = particle.startSizeY = size.y;
        particle.sizeZ = particle.startSizeZ = size.z;
        float speed = config.getStartSpeed().get(t, particle.randomSource::nextFloat).floatValue();
        if (config.getSimulationSpace() == ParticleConfig.Space.World) {
            var matrix = transform().localToWorldMatrix();
            matrix.transformPosition(position);
            matrix.transformDirection(direction);
        }
        particle.setSimPos(position, true);
        // the start speed is in blocks per second, the velocity in blocks per tick
        particle.setInternalVelocity(direction.mul(speed / 20));
        var groundSnap = config.shape.getGroundSnap();
        if (groundSnap.isEnable()) groundSnap.snap(particle, this);
        if (particle.isRemoved()) return;
        particles.add(particle);
        if (config.subEmitters.isEnable()) config.subEmitters.triggerEvent(particle, SubEmittersSetting.Event.Birth, null);
    }

    private void update(float dt) {
        collisionParallel = false;
        CollisionScene scene = collisionScene(dt);
        var world = scene != null && scene.blocks instanceof CollisionWorld w ? w : null;
        // Sub-emitters spawn effects on this thread only, so a parallel update needs none; the listeners hear the
        // events afterwards, on this thread, in the order a serial update makes them.
        if (config.isParallelUpdate() && world != null && world.level() != null && CollisionWorld.isParallelSafe(world.level())
                && !config.subEmitters.isEnable()) {
            var order = List.copyOf(particles);
            var events = listeners.isEmpty() ? null : new java.util.concurrent.ConcurrentHashMap<TileParticle, List<CollisionEvent>>();
            deferred = events;
            world.beginParallel();
            try {
                order.parallelStream().forEach(p -> p.update(scene, dt));
            } finally {
                world.endParallel();
                deferred = null;
            }
            if (events != null) {
                for (TileParticle particle : order) {
                    var made = events.get(particle);
                    if (made != null) for (CollisionEvent event : made) reportCollision(particle, event);
                }
            }
            collisionParallel = true;
            return;
        }
        for (TileParticle particle : List.copyOf(particles)) particle.update(scene, dt);
    }

    /** What the particles collide with this tick of {@code dt} effect ticks; null without collision. */
    @Nullable
    private CollisionScene collisionScene(float dt) {
        var physics = runtime().physics;
        var level = getLevel();
        if (!physics.isEnable() || !physics.hasCollision() || particles.isEmpty()) return null;
        var collision = physics.collision;
        int mask = (collision.blocks.get() ? 1 : 0) | (collision.fluids.get() ? 2 : 0);
        var world = level == null || mask == 0 ? null : CollisionWorld.of(level);
        var entities = level != null && collision.entities.get() ? entityTargets(collision, dt) : CollisionScene.NO_ENTITIES;
        var colliders = collision.colliders.get() ? colliderTargets(collision.config(), dt) : CollisionScene.NO_COLLIDERS;
        return new CollisionScene(world, mask, collision.blockFilter(), entities, colliders, stats);
    }

    private EntityTarget[] entityTargets(CollisionSetting.Runtime collision, float dt) {
        var filters = collision.config().filters;
        AABB bounds = null;
        for (TileParticle particle : particles) {
            var p = particle.getWorldPos();
            var box = new AABB(p.x, p.y, p.z, p.x, p.y, p.z);
            bounds = bounds == null ? box : new AABB(Math.min(bounds.minX, box.minX), Math.min(bounds.minY, box.minY), Math.min(bounds.minZ, box.minZ),
                    Math.max(bounds.maxX, box.maxX), Math.max(bounds.maxY, box.maxY), Math.max(bounds.maxZ, box.maxZ));
        }
        var origin = transform().position();
        var owner = effectExecutor == null ? null : effectExecutor.owner();
        var targets = new ArrayList<EntityTarget>();
        for (Entity entity : getLevel().getEntities(null, bounds.inflate(CollisionScene.MAX_TARGET_MOTION), collision::acceptsEntity)) {
            if (filters.isIgnoreOwner() && entity == owner) continue;
            var box = entity.getBoundingBox();
            // within the radius: the entity's box comes that close to where the effect is
            if (filters.getSourceExclusionRadius() > 0 && distance(box, origin) < filters.getSourceExclusionRadius()) continue;
            // its motion over the game's tick, spread over this step as the colliders' is
            targets.add(new EntityTarget(entity, entity.getId(), box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    (entity.getX() - entity.xo) / dt, (entity.getY() - entity.yo) / dt, (entity.getZ() - entity.zo) / dt, filters.getEntityResponse() == CollisionSetting.EntityResponse.Trigger));
        }
        return targets.toArray(EntityTarget[]::new);
    }

    /** How far the point is from the box (0 inside it). */
    private static double distance(AABB box, org.joml.Vector3f point) {
        double dx = Math.max(0, Math.max(box.minX - point.x, point.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - point.y, point.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - point.z, point.z - box.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The colliders, each moving its whole game tick's motion over the {@code dt} a slowed effect steps in it. */
    private ColliderTarget[] colliderTargets(CollisionSetting setting, float dt) {
        if (!(getScene() instanceof FXRuntime runtime)) return CollisionScene.NO_COLLIDERS;
        var targets = new ArrayList<ColliderTarget>();
        for (IFXObject object : runtime.objects.values()) {
            if (object instanceof ColliderObject collider && collider.isActive() && !collider.isRemoved() && setting.filters.accepts(collider)) {
                var target = collider.target();
                if (target != null) targets.add(target.relativeTo(0, 0, 0, 1 / dt));
            }
        }
        return targets.toArray(ColliderTarget[]::new);
    }

    /** Warms what the renderer's and the trails' materials draw with, the model, and the sub-emitters' effects. */
    @Override
    public void preload(PreloadContext context) {
        boolean model = config.renderer.getRenderMode() == ParticleRendererSetting.Mode.Model;
        if (model) config.renderer.getModel().mesh();
        var topology = model ? PrimitiveTopology.TRIANGLES : PrimitiveTopology.QUADS;
        for (MaterialSetting material : config.renderer.getMaterials()) material.preload(context, topology);
        if (config.trails.isEnable()) for (MaterialSetting material : config.trails.current().renderer.getMaterials()) material.preload(context, PrimitiveTopology.QUADS);
        if (config.subEmitters.isEnable()) {
            for (var emitter : config.subEmitters.getEmitters()) if (emitter.getFxLocation() != null) context.fx(emitter.getFxLocation());
        }
    }

    /** Queues one quad (or model) per live particle, facing as the render mode says, drawn with each material, in the renderer's stage. */
    @Override
    public void bake(PhotonWorldRenderState.Baking baking) {
        if (config.trails.isEnable()) bakeTrails(baking);
        if (config.lightEmission.isEnable()) bakeLights();
        if (particles.isEmpty() || config.renderer.getMaterials().isEmpty()) return;
        var camera = baking.camera;
        var mesh = config.renderer.getRenderMode() == ParticleRendererSetting.Mode.Model ? config.renderer.getModel().mesh() : null;
        if (mesh != null && mesh.vertices() == 0) return;
        if (config.renderer.isBloom()) PhotonPostFX.requestBloom();
        baking.sink(config.defaultRenderRuntime.effectiveStage()).defer(new QuadBake(List.copyOf(particles), camera.position().toVector3f(), new Quaternionf(camera.rotation()), baking.partialTicks, mesh));
    }

    /** The lights of the particles that carry one: those whose own draw falls under the ratio, up to the most allowed. */
    private void bakeLights() {
        var setting = config.lightEmission;
        int lights = 0;
        for (TileParticle particle : particles) {
            if (lights >= setting.getMaxLights()) break;
            if (particle.getMemRandom("light_emission") >= setting.getRatio()) continue;
            var p = particle.getWorldPos();
            float t = particle.getT();
            int color = config.colorOverLifetime.isEnable() ? QuadBake.multiply(particle.startColor,
                    config.colorOverLifetime.getColor().get(t, () -> particle.getMemRandom("color_over_lifetime")).intValue()) : particle.startColor;
            PhotonLights.submit(new DynamicLight().at(p.x, p.y, p.z).color((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f)
                    .intensity(setting.getIntensity().get(t, () -> particle.getMemRandom("light_intensity")).floatValue())
                    .range(setting.getRange().get(t, () -> particle.getMemRandom("light_range")).floatValue()));
            lights++;
        }
    }

    /** The particles' trails, as bands through their points, drawn with the trails' renderer. */
    private void bakeTrails(PhotonWorldRenderState.Baking baking) {
        var camera = baking.camera.position().toVector3f();
        int segments = 0;
        for (AraTrailParticle trail : trails.values()) segments += Math.max(0, trail.getPoints().size() - 1);
        if (segments == 0) return;
        var trailConfig = config.trails.current();
        var vertices = PhotonWorldRenderState.quadBuffer(segments);
        for (var entry : trails.entrySet()) {
            var trail = entry.getValue();
            var particle = entry.getKey();
            var points = trail.getPoints();
            int n = points.size() - 1;
            for (int i = 0; i < n; i++) {
                float from = 1 - (float) i / n, to = 1 - (float) (i + 1) / n;
                PhotonWorldRenderState.ribbon(vertices, new Vector3f(points.get(i).position).sub(camera), new Vector3f(points.get(i + 1).position).sub(camera),
                        trailConfig.getWidth().get(from, () -> particle.getMemRandom("trail_width")).floatValue() / 2, trailConfig.getWidth().get(to, () -> particle.getMemRandom("trail_width")).floatValue() / 2,
                        from, to, trailConfig.getColor().get(from, () -> particle.getMemRandom("trail_color")).intValue(), trailConfig.getColor().get(to, () -> particle.getMemRandom("trail_color")).intValue());
            }
        }
        baking.quads(trailConfig.renderer, getName() + " trails", vertices.flip(), segments);
    }

    /** The quads (or model triangles) of one frame: written off the render thread when the bake is parallel, uploaded on it. */
    private final class QuadBake implements PhotonBakeWork.Unit {
        /** Full light: block and sky 15. */
        private static final int LIGHT = 0xF000F0;
        private final List<TileParticle> live;
        private final Vector3f camera;
        private final Quaternionf rotation;
        private final float partialTicks;
        /** The model drawn per particle; null for quads. */
        @Nullable
        private final ModelSource.Mesh mesh;
        private final int perParticle;
        @Nullable
        private ByteBuffer vertices;

        QuadBake(List<TileParticle> live, Vector3f camera, Quaternionf rotation, float partialTicks, @Nullable ModelSource.Mesh mesh) {
            this.live = live;
            this.camera = camera;
            this.rotation = rotation;
            this.partialTicks = partialTicks;
            this.mesh = mesh;
            this.perParticle = mesh == null ? 4 : mesh.vertices();
        }

        @Override
        public int weight() {
            return live.size() * perParticle;
        }

        /** Camera-relative quads at the frame's partial tick, farthest first so that blended ones cover what is behind them. */
        @Override
        public void generate() {
            int count = live.size();
            var positions = new Vector3f[count];
            float[] keys = PhotonDistanceSort.keys(count);
            for (int i = 0; i < count; i++) {
                positions[i] = live.get(i).getWorldPos(partialTicks).sub(camera);
                keys[i] = positions[i].length();
            }
            int[] order = PhotonDistanceSort.farToNear(count);
            var viewRight = rotation.transform(new Vector3f(1, 0, 0));
            var viewUp = rotation.transform(new Vector3f(0, 1, 0));
            var rotationSetting = config.rotationOverLifetime;
            var colorSetting = config.colorOverLifetime;
            var mode = config.renderer.getRenderMode();
            // a local roll turns with the emitter about its own z axis
            float baseRoll = rotationSetting.isEnable() && rotationSetting.getSpace() == ValueSpace.Local ? transform().localToWorldMatrix().getEulerAnglesZYX(new Vector3f()).z : 0;
            var buffer = ByteBuffer.allocateDirect(count * perParticle * DefaultVertexFormat.PARTICLE.vertexSize()).order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                var particle = live.get(order[i]);
                var p = positions[order[i]];
                var right = viewRight;
                var up = viewUp;
                float hx = particle.sizeX / 2, hy = particle.sizeY / 2;
                switch (mode) {
                    // upright: turned to the camera about the world's up axis only
                    case VerticalBillboard -> {
                        right = new Vector3f(viewRight.x, 0, viewRight.z).normalize();
                        up = new Vector3f(0, 1, 0);
                    }
                    // flat in the world's XZ plane, facing up
                    case Horizontal -> {
                        right = new Vector3f(1, 0, 0);
                        up = new Vector3f(0, 0, -1);
                    }
                    // along the velocity, lengthened by the speed (a tick's travel), turned to the camera about it
                    case StretchedBillboard -> {
                        var velocity = particle.getRealVelocity();
                        float speed = velocity.length();
                        if (speed > 0) {
                            up = velocity.div(speed);
                            right = new Vector3f(up).cross(p).normalize();
                            hy += speed / 2;
                        }
                    }
                    default -> {}
                }
                var own = particle.getRealRotation(partialTicks);
                float roll = baseRoll + own.z;
                if (roll != 0) {
                    float cos = (float) Math.cos(roll), sin = (float) Math.sin(roll);
                    var turned = new Vector3f(right).mul(cos).fma(sin, up);
                    up = new Vector3f(up).mul(cos).fma(-sin, right);
                    right = turned;
                }
                int color = multiply(particle.startColor, colorSetting.isEnable() ? colorSetting.getColor().get(particle.getT(), () -> particle.getMemRandom("color_over_lifetime")).intValue() : 0xFFFFFFFF);
                if (mesh != null) {
                    // the model in its own frame, scaled by the particle's size, turned by its rotation, posed at its age (in seconds)
                    var turn = new Quaternionf().rotationZYX(roll, own.y, own.x);
                    float[] xyz = mesh.pose(particle.getAge() / 20, mesh.phased() ? particle.getMemRandom("model_phase") : 0), uv = mesh.uvs();
                    for (int v = 0; v < perParticle; v++) {
                        var at = turn.transform(new Vector3f(xyz[v * 3] * particle.sizeX, xyz[v * 3 + 1] * particle.sizeY, xyz[v * 3 + 2] * particle.sizeZ)).add(p);
                        vertex(buffer, at, right, 0, up, 0, uv[v * 2], uv[v * 2 + 1], color);
                    }
                    continue;
                }
                vertex(buffer, p, right, -hx, up, -hy, 0, 1, color);
                vertex(buffer, p, right, -hx, up, hy, 0, 0, color);
                vertex(buffer, p, right, hx, up, hy, 1, 0, color);
                vertex(buffer, p, right, hx, up, -hy, 1, 1, color);
            }
            vertices = buffer.flip();
        }

        /** Two ARGB colours multiplied channel by channel. */
        private static int multiply(int a, int b) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) out |= (((a >>> shift) & 0xFF) * ((b >>> shift) & 0xFF) / 255) << shift;
            return out;
        }

        private static void vertex(ByteBuffer buffer, Vector3f p, Vector3f right, float r, Vector3f up, float u, float texU, float texV, int argb) {
            buffer.putFloat(p.x + right.x * r + up.x * u).putFloat(p.y + right.y * r + up.y * u).putFloat(p.z + right.z * r + up.z * u);
            buffer.putFloat(texU).putFloat(texV);
            // the vertex colour's bytes are R, G, B, A
            buffer.putInt((argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
            buffer.putInt(LIGHT);
        }

        /** One draw per material that has a render type, over one upload, closed when the frame ends. */
        @Override
        public void finish(List<PhotonWorldRenderState.DrawJob> out) {
            GpuBuffer buffer = null;
            var topology = mesh == null ? PrimitiveTopology.QUADS : PrimitiveTopology.TRIANGLES;
            int indices = topology.indexCount(live.size() * perParticle);
            for (MaterialSetting material : config.renderer.getMaterials()) {
                var type = material.getMaterial().getRenderType(material, topology);
                if (type == null) continue;
                if (buffer == null) {
                    buffer = RenderSystem.getDevice().createBuffer(() -> getName() + " particles", GpuBuffer.USAGE_VERTEX, vertices);
                    PhotonWorldRenderState.closeAtFrameEnd(buffer);
                }
                out.add(new PhotonWorldRenderState.DrawJob(type, buffer, indices));
            }
            vertices = null;
        }

        @Override
        public void discard() {
            vertices = null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // an effect's executor seeds it, so the same executor seed plays the same particles
        if (getEffect() != null) random.setSeed(getEffect().getRandomSource().nextLong());
        particles.clear();
        trails.clear();
        age = pending = 0;
        windingDown = false;
        runtime = null;
        memory.clear();
        perParticle.clear();
    }

    @Override
    public void remove(boolean force) {
        if (force) {
            particles.clear();
            trails.clear();
            super.remove(true);
        } else {
            windingDown = true;
        }
    }
}
