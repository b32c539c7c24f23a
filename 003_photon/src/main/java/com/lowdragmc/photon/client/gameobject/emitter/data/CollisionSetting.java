/*
 * Holds the collision configuration for a particle emitter: top-level toggles for blocks, fluids,
 * entities and scene colliders, plus four nested groups (response, filters, events, advanced) that
 * the editor shows as sub-configurables and that are persisted with the setting. createRuntime
 * binds a setting to a Runtime, which reads the live fields through RuntimeValue suppliers and
 * caches derived filters. The cached filters are a BlockFilter and the resolved entity-type sets,
 * rebuilt only when the id lists or the BlockFilter tag generation change. Filters.accepts decides
 * which scene colliders are tested, while Runtime.acceptsEntity applies the entity filters in a
 * fixed order, cheapest checks first. The string and reference lists are saved through the helper
 * methods named in their annotations.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigList;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.TransformRefConfigurator;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.TransformRef;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ReadOnlyManaged;
import com.lowdragmc.photon.client.collision.BlockFilter;
import com.lowdragmc.photon.client.gameobject.RuntimeValue;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.Constant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunctionConfig;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.CurveConfig;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.RandomCurve;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.gui.editor.view.FXHierarchyView;
import com.lowdragmc.photon.gui.editor.view.FXObjectTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Lombok generates accessors for the top-level fields; the four nested groups are final, so they
 * get getters only and are always edited in place.
 */
@Setter
@Getter
public class CollisionSetting implements IConfigurable, IPersistedSerializable {

    public enum Shape { Box, Point }

    public enum EntityResponse { Solid, Trigger }

    /**
     * Read by Runtime.acceptsEntity: All passes any entity, Living and Players test instanceof
     * LivingEntity and Player, and NonLiving passes anything that is not a LivingEntity.
     */
    public enum EntityCategory { All, Living, Players, NonLiving }

    /**
     * SceneAll makes Filters.accepts pass every collider; List passes only colliders whose
     * transform id matches an entry of colliderList.
     */
    public enum ColliderFilter { SceneAll, List }

    /**
     * Only Events.getDedupe maps a null value to Off.
     */
    public enum Dedupe { Off, PerParticle, PerEmitter, PerGroup }

    @Configurable(name = "CollisionSetting.blocks", tips = "photon.emitter.config.physics.collision.blocks")
    protected boolean blocks = true;
    @Configurable(name = "CollisionSetting.fluids", tips = "photon.emitter.config.physics.collision.fluids")
    protected boolean fluids = false;
    @Configurable(name = "CollisionSetting.entities", tips = "photon.emitter.config.physics.collision.entities")
    protected boolean entities = false;
    @Configurable(name = "CollisionSetting.colliders", tips = "photon.emitter.config.physics.collision.colliders")
    protected boolean colliders = true;
    @Configurable(name = "CollisionSetting.shape", tips = "photon.emitter.config.physics.collision.shape")
    protected Shape shape = Shape.Box;
    @Configurable(name = "CollisionSetting.radiusScale", tips = "photon.emitter.config.physics.collision.radiusScale")
    @ConfigNumber(range = {0, 16}, wheel = 0.1)
    protected float radiusScale = 1;
    /** When enabled, a non-solid (trigger) hit destroys the particle. */
    @Configurable(name = "CollisionSetting.killOnTriggerEnter", tips = "photon.emitter.config.physics.collision.killOnTriggerEnter")
    protected boolean killOnTriggerEnter = false;

    /**
     * Final instances, so the suppliers built in Runtime's constructor keep reading this same
     * Response object after editor changes.
     */
    @Configurable(name = "CollisionSetting.response", subConfigurable = true, tips = "photon.emitter.config.physics.collision.response")
    public final Response response = new Response();
    @Configurable(name = "CollisionSetting.filters", subConfigurable = true, tips = "photon.emitter.config.physics.collision.filters")
    public final Filters filters = new Filters();
    @Configurable(name = "CollisionSetting.events", subConfigurable = true, tips = "photon.emitter.config.physics.collision.events")
    public final Events events = new Events();
    @Configurable(name = "CollisionSetting.advanced", subConfigurable = true, tips = "photon.emitter.config.physics.collision.advanced")
    public final Advanced advanced = new Advanced();

    /**
     * Each call builds a new Runtime with its own filter caches; runtimes created from the same
     * setting share only the setting itself.
     */
    public Runtime createRuntime() {
        return new Runtime(this);
    }

    /** Bounce & velocity-loss parameters (over-life curves). */
    @Getter
    @Setter
    public static class Response implements IConfigurable, IPersistedSerializable {
        /**
         * Range 0 to 1 over the particle's lifetime; Runtime.getDampen evaluates it at the
         * particle's current age.
         */
        @Configurable(name = "CollisionSetting.dampen", tips = "photon.emitter.config.physics.collision.dampen")
        @NumberFunctionConfig(types = {Constant.class, RandomConstant.class, Curve.class, RandomCurve.class}, min = 0, max = 1, curveConfig = @CurveConfig(bound = {0, 1}, xAxis = "lifetime", yAxis = "dampen"))
        protected NumberFunction dampen = NumberFunction.constant(0);
        @Configurable(name = "CollisionSetting.lifetimeLoss", tips = "photon.emitter.config.physics.collision.lifetimeLoss")
        @NumberFunctionConfig(types = {Constant.class, RandomConstant.class, Curve.class, RandomCurve.class}, min = 0, max = 1, curveConfig = @CurveConfig(bound = {0, 1}, xAxis = "lifetime", yAxis = "loss"))
        protected NumberFunction lifetimeLoss = NumberFunction.constant(0);
        @Configurable(name = "CollisionSetting.minKillSpeed", tips = "photon.emitter.config.physics.collision.minKillSpeed")
        @ConfigNumber(range = {0, 100}, wheel = 0.01)
        protected float minKillSpeed = 0;
        @Configurable(name = "CollisionSetting.maxKillSpeed", tips = "photon.emitter.config.physics.collision.maxKillSpeed")
        @ConfigNumber(range = {0, 1000}, wheel = 0.1)
        protected float maxKillSpeed = 0;
        @Configurable(name = "CollisionSetting.maxBounces", tips = "photon.emitter.config.physics.collision.maxBounces")
        @ConfigNumber(range = {0, 1000}, wheel = 1)
        protected int maxBounces = 0;
        @Configurable(name = "CollisionSetting.killAfterImpacts", tips = "photon.emitter.config.physics.collision.killAfterImpacts")
        @ConfigNumber(range = {0, 1000}, wheel = 1)
        protected int killAfterImpacts = 0;
        @Configurable(name = "CollisionSetting.stick", tips = "photon.emitter.config.physics.collision.stick")
        protected boolean stick = false;
    }

    /** Who/what can be hit and the source/owner/collider exclusions. */
    @Getter
    @Setter
    public static class Filters implements IConfigurable, IPersistedSerializable {
        /** Whitelist of block ids/tags. */
        @Configurable(name = "CollisionSetting.onlyBlocks", tips = "photon.emitter.config.physics.collision.onlyBlocks")
        @ConfigList(configuratorMethod = "buildBlockEntry", addDefaultMethod = "addEmptyEntry")
        @ReadOnlyManaged(serializeMethod = "stringsSerialize", deserializeMethod = "stringsDeserialize")
        protected List<String> onlyBlocks = new ArrayList<>();
        /** Blacklist of block ids/tags. */
        @Configurable(name = "CollisionSetting.exceptBlocks", tips = "photon.emitter.config.physics.collision.exceptBlocks")
        @ConfigList(configuratorMethod = "buildBlockEntry", addDefaultMethod = "addEmptyEntry")
        @ReadOnlyManaged(serializeMethod = "stringsSerialize", deserializeMethod = "stringsDeserialize")
        protected List<String> exceptBlocks = new ArrayList<>();
        /** Whether entity hits are solid or trigger-only. */
        @Configurable(name = "CollisionSetting.entityResponse", tips = "photon.emitter.config.physics.collision.entityResponse")
        protected EntityResponse entityResponse = EntityResponse.Solid;
        /** Coarse entity class filter; the ids below narrow within it. */
        @Configurable(name = "CollisionSetting.entityCategory", tips = "photon.emitter.config.physics.collision.entityCategory")
        protected EntityCategory entityCategory = EntityCategory.Living;
        /** Whitelist of entity-type ids/tags (empty = all within the category). */
        @Configurable(name = "CollisionSetting.onlyEntities", tips = "photon.emitter.config.physics.collision.onlyEntities")
        @ConfigList(configuratorMethod = "buildEntityEntry", addDefaultMethod = "addEmptyEntry")
        @ReadOnlyManaged(serializeMethod = "stringsSerialize", deserializeMethod = "stringsDeserialize")
        protected List<String> onlyEntities = new ArrayList<>();
        /** Blacklist of entity-type ids/tags. */
        @Configurable(name = "CollisionSetting.exceptEntities", tips = "photon.emitter.config.physics.collision.exceptEntities")
        @ConfigList(configuratorMethod = "buildEntityEntry", addDefaultMethod = "addEmptyEntry")
        @ReadOnlyManaged(serializeMethod = "stringsSerialize", deserializeMethod = "stringsDeserialize")
        protected List<String> exceptEntities = new ArrayList<>();
        /** Skip the emitter's owner. */
        @Configurable(name = "CollisionSetting.ignoreOwner", tips = "photon.emitter.config.physics.collision.ignoreOwner")
        protected boolean ignoreOwner = true;
        /** Skip hits within this distance of the particle's source. */
        @Configurable(name = "CollisionSetting.sourceExclusionRadius", tips = "photon.emitter.config.physics.collision.sourceExclusionRadius")
        @ConfigNumber(range = {0, 64}, wheel = 0.25)
        protected float sourceExclusionRadius = 0;
        /** Ignore spectators entirely. */
        @Configurable(name = "CollisionSetting.ignoreSpectators", tips = "photon.emitter.config.physics.collision.ignoreSpectators")
        protected boolean ignoreSpectators = true;
        /** Only test pickable entities. */
        @Configurable(name = "CollisionSetting.pickableOnly", tips = "photon.emitter.config.physics.collision.pickableOnly")
        protected boolean pickableOnly = false;
        /** Scene-wide collision or an explicit list of scene objects to test against. */
        @Configurable(name = "CollisionSetting.colliderFilter", tips = "photon.emitter.config.physics.collision.colliderFilter")
        protected ColliderFilter colliderFilter = ColliderFilter.SceneAll;
        /** Only these scene objects are tested when {@link #colliderFilter} is List. */
        @Configurable(name = "CollisionSetting.colliderList", tips = "photon.emitter.config.physics.collision.colliderList")
        @ConfigList(configuratorMethod = "buildColliderEntry", addDefaultMethod = "addDefaultRef")
        @ReadOnlyManaged(serializeMethod = "refsSerialize", deserializeMethod = "refsDeserialize")
        protected List<TransformRef> colliderList = new ArrayList<>();

        /** Null = Living. */
        public EntityCategory getEntityCategory() {
            // Falls back to Living, the field's default, when a setter or load leaves the field
            // null, so the switch in acceptsEntity never receives null.
            return entityCategory == null ? EntityCategory.Living : entityCategory;
        }

        /** Whether the collider passes the collider filter (all, or only listed scene objects). */
        public boolean accepts(ColliderObject collider) {
            // With SceneAll nothing is looked up, so colliderList is ignored even when it has
            // entries.
            if (colliderFilter == ColliderFilter.SceneAll) return true;
            UUID id = collider.transform().id();
            for (var ref : colliderList) {
                // Empty refs carry a null id, and UUID.equals(null) is false, so unfilled rows
                // never match; with List selected and no filled rows, no collider passes.
                if (id.equals(ref.getTransformId())) return true;
            }
            return false;
        }

        // id-list helpers (block/entity references) ----------------------
        private String addEmptyEntry() {
            // New rows start blank; resolveEntityTypes skips blank entries, so an unfilled entity
            // row adds no type.
            return "";
        }

        private Configurator buildBlockEntry(Supplier<String> getter, Consumer<String> setter) {
            return IdLists.blockEntry(getter, setter);
        }

        private Configurator buildEntityEntry(Supplier<String> getter, Consumer<String> setter) {
            return IdLists.entityEntry(getter, setter);
        }

        // scene-object list (drag a scene object onto the row) -----------
        private Configurator buildColliderEntry(Supplier<TransformRef> getter, Consumer<TransformRef> setter) {
            // Builds the editor row for one collider reference, extending the base configurator so
            // that objects dragged from the FX hierarchy can be dropped on it.
            return new TransformRefConfigurator("collider", getter, setter, new TransformRef(), true) {
                @Override
                protected boolean canDropObject(@Nonnull Object object) {
                    // Because && binds tighter than ||, a hierarchy drag is accepted only when its
                    // node key is a ColliderObject; any other object is left to the base
                    // configurator's rule.
                    return object instanceof FXHierarchyView.DraggingNode(FXObjectTreeNode draggedNode) &&
                            draggedNode.key instanceof ColliderObject || super.canDropObject(object);
                }

                @Override
                protected void onDropObject(@Nonnull Object object) {
                    // Any hierarchy drag that reaches here is turned into a reference to the
                    // dragged node's transform; the value is set first and updateValue then pushes
                    // it out, so the setter receives the new reference.
                    if (object instanceof FXHierarchyView.DraggingNode(FXObjectTreeNode draggedNode)) {
                        onValueUpdatePassively(new TransformRef(draggedNode.key.transform()));
                        updateValue();
                    } else super.onDropObject(object);
                }
            };
        }

        /**
         * New collider rows start as empty references, which accepts never matches until a scene
         * object is dropped on them.
         */
        private TransformRef addDefaultRef() {
            return new TransformRef();
        }

        // serialization for the string/ref lists ------------------------
        private ListTag stringsSerialize(List<String> values) {
            return IdLists.serialize(values);
        }

        private List<String> stringsDeserialize(ListTag tag) {
            return IdLists.deserialize(tag);
        }

        private ListTag refsSerialize(List<TransformRef> refs) {
            // Each reference becomes one string tag, the transform UUID as text or an empty string
            // when unset, so the saved list keeps the row count and order.
            var list = new ListTag();
            for (var ref : refs) {
                list.add(StringTag.valueOf(ref.getTransformId() == null ? "" : ref.getTransformId().toString()));
            }
            return list;
        }

        private List<TransformRef> refsDeserialize(ListTag tag) {
            var refs = new ArrayList<TransformRef>();
            // Rebuilds one reference per tag in order, mirroring refsSerialize.
            for (var element : tag) {
                // A tag that yields no string is read as empty and restored as an unset reference.
                var value = element.asString().orElse("");
                try {
                    // A string that is not a valid UUID makes UUID.fromString throw; the catch
                    // keeps the row as an empty reference instead of failing the whole list.
                    refs.add(value.isEmpty() ? new TransformRef() : new TransformRef(UUID.fromString(value)));
                } catch (IllegalArgumentException ignored) {
                    refs.add(new TransformRef());
                }
            }
            return refs;
        }
    }

    /** Emission thresholds and cross-particle dedup for collision events. */
    @Getter
    @Setter
    public static class Events implements IConfigurable, IPersistedSerializable {
        /** Minimum impact speed a hit must have to emit an event. */
        @Configurable(name = "CollisionSetting.minImpactSpeed", tips = "photon.emitter.config.physics.collision.minImpactSpeed")
        @ConfigNumber(range = {0, 100}, wheel = 0.01)
        protected float minImpactSpeed = 0;
        /** Cross-particle event dedupe scope. */
        @Configurable(name = "CollisionSetting.dedupe", tips = "photon.emitter.config.physics.collision.dedupe")
        protected Dedupe dedupe = Dedupe.Off;
        /** Dedupe cooldown. */
        @Configurable(name = "CollisionSetting.dedupeCooldown", tips = "photon.emitter.config.physics.collision.dedupeCooldown")
        @ConfigNumber(range = {0, 1000000}, wheel = 1)
        protected int cooldown = 0;
        /** Dedupe group id for the PerGroup scope. */
        @Configurable(name = "CollisionSetting.dedupeGroup", tips = "photon.emitter.config.physics.collision.dedupeGroup")
        protected String group = "";

        /** Null = Off. */
        public Dedupe getDedupe() {
            // Null maps to Off, the field's default.
            return dedupe == null ? Dedupe.Off : dedupe;
        }

        /** Null = the empty group. */
        public String getGroup() {
            // Null maps to the empty group, the field's default, so callers can compare group
            // names without a null check.
            return group == null ? "" : group;
        }
    }

    /** Contact and depenetration tuning. */
    @Getter
    @Setter
    public static class Advanced implements IConfigurable, IPersistedSerializable {
        /** Max resolved contacts per particle. */
        @Configurable(name = "CollisionSetting.maxContacts", tips = "photon.emitter.config.physics.collision.maxContacts")
        @ConfigNumber(range = {1, 16}, wheel = 1)
        protected int maxContacts = 4;
        /** Push particles out of surfaces they penetrate. */
        @Configurable(name = "CollisionSetting.depenetrate", tips = "photon.emitter.config.physics.collision.depenetrate")
        protected boolean depenetrate = true;
        /** Cap on depenetration correction. */
        @Configurable(name = "CollisionSetting.maxDepenetration", tips = "photon.emitter.config.physics.collision.maxDepenetration")
        @ConfigNumber(range = {0, 8}, wheel = 0.05)
        protected float maxDepenetration = 0.5f;
    }

    /** Per-emitter runtime: over-life curve values + resolved block filter. */
    public static class Runtime {
        /**
         * Kept so that blockFilter and acceptsEntity read the current filter lists on every call
         * rather than a copy taken at construction.
         */
        private final CollisionSetting config;
        /**
         * Each of these six wraps a supplier that reads the live setting field, and clear() clears
         * all six.
         */
        public final RuntimeValue<Boolean> blocks;
        public final RuntimeValue<Boolean> fluids;
        public final RuntimeValue<Boolean> entities;
        public final RuntimeValue<Boolean> colliders;
        /**
         * The supplier reads config.response.dampen at call time, so replacing the function in the
         * editor reaches this runtime through the same RuntimeValue.
         */
        public final RuntimeValue<NumberFunction> dampen;
        public final RuntimeValue<NumberFunction> lifetimeLoss;

        /**
         * Cached result of BlockFilter.of; it may stay null when that call returns null.
         */
        @Nullable
        private BlockFilter blockFilter;
        /**
         * Snapshot copies of the lists the cached filter was built from, compared with the live
         * lists on each call.
         */
        @Nullable
        private List<String> blockFilterOnly;
        @Nullable
        private List<String> blockFilterExcept;
        /**
         * Tag generation the cache was built under; the initial null snapshots already force a
         * rebuild on the first call whatever tagGeneration returns.
         */
        private int blockFilterTags = -1;

        // Entity-filter cache: rebuilt only when the lists or the tag
        // generation change — never per particle.
        @Nullable
        private Set<EntityType<?>> onlyTypes;
        /**
         * Starts empty and is replaced on the first rebuild, which always happens before it is
         * read.
         */
        private Set<EntityType<?>> exceptTypes = Set.of();
        @Nullable
        private List<String> typesOnly;
        @Nullable
        private List<String> typesExcept;
        private int typesTags = -1;

        public Runtime(CollisionSetting config) {
            this.config = config;
            blocks = new RuntimeValue<>(() -> config.blocks);
            fluids = new RuntimeValue<>(() -> config.fluids);
            entities = new RuntimeValue<>(() -> config.entities);
            colliders = new RuntimeValue<>(() -> config.colliders);
            dampen = new RuntimeValue<>(() -> config.response.dampen);
            lifetimeLoss = new RuntimeValue<>(() -> config.response.lifetimeLoss);
        }

        public CollisionSetting config() {
            return config;
        }

        /** Dampen at the particle's current age. */
        public float getDampen(IParticle particle) {
            // Evaluates the function at particle.getT(); the random value comes from the particle
            // under the "collision_dampen" key, which differs from the key used for lifetime loss.
            return dampen.get().get(particle.getT(), () -> particle.getMemRandom("collision_dampen")).floatValue();
        }

        /** Lifetime loss at the particle's current age. */
        public float getLifetimeLoss(IParticle particle) {
            // Same pattern as getDampen, with its own "collision_lifetime_loss" key, so the two
            // values do not share a random source.
            return lifetimeLoss.get().get(particle.getT(), () -> particle.getMemRandom("collision_lifetime_loss")).floatValue();
        }

        /** Rebuilt when the block lists or the tag generation change. */
        @Nullable
        public BlockFilter blockFilter() {
            // Snapshot comparison: a change in tag generation or in either list's contents
            // triggers a rebuild, otherwise the cached filter is returned untouched.
            var filters = config.filters;
            var tags = BlockFilter.tagGeneration();
            // The snapshots are copies, not the live lists, so an in-place edit such as adding
            // "minecraft:stone" to onlyBlocks makes equals return false and the filter is rebuilt;
            // storing the same reference would hide such edits.
            if (blockFilterTags != tags || !filters.onlyBlocks.equals(blockFilterOnly)
                    || !filters.exceptBlocks.equals(blockFilterExcept)) {
                blockFilterOnly = new ArrayList<>(filters.onlyBlocks);
                blockFilterExcept = new ArrayList<>(filters.exceptBlocks);
                // All three snapshot fields are updated together before the rebuild, so the next
                // call sees a matching state unless the lists or tags change again.
                blockFilterTags = tags;
                blockFilter = BlockFilter.of(blockFilterOnly, blockFilterExcept);
            }
            return blockFilter;
        }

        /** The entity filters for one tested entity: spectators/non-pickables
         *  out, the category next, then the id lists (only: empty = all;
         *  except: never). */
        public boolean acceptsEntity(net.minecraft.world.entity.Entity entity) {
            // Order: spectator and pickable checks, then the category, then the id lists; the
            // cheap checks run before any cache rebuild.
            var filters = config.filters;
            if (filters.ignoreSpectators && entity.isSpectator()) return false;
            if (filters.pickableOnly && !entity.isPickable()) return false;
            // Switch on the null-safe getter; for example, with the default Living a dropped item
            // entity fails here and the id lists are never consulted.
            var category = switch (filters.getEntityCategory()) {
                case All -> true;
                case Living -> entity instanceof net.minecraft.world.entity.LivingEntity;
                case Players -> entity instanceof net.minecraft.world.entity.player.Player;
                case NonLiving -> !(entity instanceof net.minecraft.world.entity.LivingEntity);
            };
            if (!category) return false;
            var tags = BlockFilter.tagGeneration();
            // Same snapshot rule as blockFilter, so a tag reload or a list edit rebuilds both
            // resolved sets at once.
            if (typesTags != tags || !filters.onlyEntities.equals(typesOnly)
                    || !filters.exceptEntities.equals(typesExcept)) {
                typesOnly = new ArrayList<>(filters.onlyEntities);
                typesExcept = new ArrayList<>(filters.exceptEntities);
                typesTags = tags;
                // When hasEntries reports no usable entries, onlyTypes becomes null and the
                // whitelist is skipped, so an empty only list means every type within the
                // category.
                onlyTypes = BlockFilter.hasEntries(typesOnly) ? resolveEntityTypes(typesOnly) : null;
                exceptTypes = resolveEntityTypes(typesExcept);
            }
            var type = entity.getType();
            // The whitelist is applied first and the blacklist last; for example, with
            // onlyEntities ["minecraft:zombie"] a zombie passes and a pig is rejected, and listing
            // the zombie in exceptEntities as well rejects it despite the whitelist.
            return (onlyTypes == null || onlyTypes.contains(type)) && !exceptTypes.contains(type);
        }

        /** Resolve id/tag entries against the ENTITY_TYPE registry. */
        private static Set<EntityType<?>> resolveEntityTypes(List<String> entries) {
            // Builds a fresh set on each rebuild; duplicate entries or a type reached through both
            // a tag and an id collapse to one element.
            var types = new java.util.HashSet<EntityType<?>>();
            for (var entry : entries) {
                // Null and blank entries, such as new rows from addEmptyEntry, are skipped, so
                // they never widen or narrow the filter.
                if (entry == null) continue;
                var text = entry.trim();
                if (text.isEmpty()) continue;
                // A leading "#" marks a tag: the rest is parsed as an identifier and every type in
                // that ENTITY_TYPE tag is added; an unknown tag yields an empty holder set and
                // adds nothing.
                if (text.startsWith("#")) {
                    var id = net.minecraft.resources.Identifier.tryParse(text.substring(1));
                    if (id == null) continue;
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getTagOrEmpty(net.minecraft.tags.TagKey.create(
                                    net.minecraft.core.registries.Registries.ENTITY_TYPE, id))
                            .forEach(holder -> types.add(holder.value()));
                } else {
                    // Plain entries are parsed as identifiers and looked up directly; unparseable
                    // or unregistered ids are dropped without error, so a typo only removes that
                    // entry from the filter.
                    var id = net.minecraft.resources.Identifier.tryParse(text);
                    if (id != null)
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(types::add);
                }
            }
            return types;
        }

        /**
         * Clears the six RuntimeValues only; the block and entity filter caches are left alone
         * because blockFilter and acceptsEntity revalidate them against the lists and tag
         * generation on every call.
         */
        public void clear() {
            blocks.clear();
            fluids.clear();
            entities.clear();
            colliders.clear();
            dampen.clear();
            lifetimeLoss.clear();
        }
    }
}
