/*
 * Tests effect files end to end: effects are written as compressed NBT under LDLib2's assets
 * folder, loaded by id through FXHelper and serialized back. boot writes one source effect, a
 * sphere collider named ring with an empty child b_late, and keeps both ids. Each test then writes
 * an outer effect whose fx_instance object points at a source with an override record, and checks
 * what gets placed and what gets saved. fresh clears FXHelper's cache before each test. The last
 * test diffs two tags directly through NbtPatch and InstanceDiffRules.
 */
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.collider.ColliderConfig;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceDiffRules;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Effect files written here, loaded by id through FXHelper, and saved back. */
public class EffectFilesTest {
    static final Identifier SOURCE = Identifier.fromNamespaceAndPath("photon", "test/source");
    static final Identifier OUTER = Identifier.fromNamespaceAndPath("photon", "test/outer");
    /**
     * Ids of the source's ring collider and its b_late child, kept from boot so that override
     * records can target them.
     */
    static UUID ring, late;

    @BeforeAll
    static void boot() throws IOException {
        // Boots the game before any effect is built; the log sink drops every message.
        ConsoleLauncher.boot(message -> {});
        var source = new FX();
        var collider = new ColliderObject();
        collider.setName("ring");
        collider.config.setShape(ColliderConfig.Shape.Sphere);
        var child = new EmptyFXObject();
        child.setName("b_late");
        child.transform().parent(collider.transform(), false);
        source.getFxData().objects().addAll(List.of(collider, child));
        ring = collider.id();
        late = child.id();
        // Written once for all tests; later tests write only the effects that point at it.
        write(SOURCE, source.serializeNBT(Platform.getFrozenRegistry()));
    }

    @BeforeEach
    void fresh() {
        // Tests rewrite test/outer with different contents and getFX caches by id, so without this
        // a test would get the previous test's effect.
        FXHelper.clearCache();
    }

    public static void write(Identifier id, CompoundTag root) throws IOException {
        // Every file gets version 1 and lands at <assets>/<namespace>/fx/<path>.fx, for example
        // photon/fx/test/source.fx for SOURCE.
        root.putInt("version", 1);
        File file = new File(LDLib2.getAssetsDir(), id.getNamespace() + "/fx/" + id.getPath() + ".fx");
        // Creates nested folders such as photon/fx/test before the first write.
        file.getParentFile().mkdirs();
        NbtIo.writeCompressed(root, file.toPath());
    }

    /** An effect holding one instance of {@code source} with the given override record. */
    static CompoundTag outer(UUID instance, Identifier source, CompoundTag overrides) {
        // The result is {fxData: {fxObjects: [{type: fx_instance, data: {name, fx, transform:
        // {id}, overrides}}]}}, and the instance's own id is stored as the transform's id.
        var data = new CompoundTag();
        data.putString("name", "inst");
        data.putString("fx", source.toString());
        var transform = new CompoundTag();
        transform.putString("id", instance.toString());
        data.put("transform", transform);
        // An empty record is left out; the cycle test passes one.
        if (!overrides.isEmpty()) data.put("overrides", overrides);
        var wrapper = new CompoundTag();
        wrapper.putString("type", "fx_instance");
        wrapper.put("data", data);
        var objects = new ListTag();
        objects.add(wrapper);
        var fxData = new CompoundTag();
        fxData.put("fxObjects", objects);
        var root = new CompoundTag();
        root.put("fxData", fxData);
        return root;
    }

    /**
     * The record holds one modified change, made of a target id, a path of key segments and a
     * value, plus one removed object id.
     */
    static CompoundTag record(UUID target, List<String> path, FloatTag value, UUID removed) {
        var change = new CompoundTag();
        change.putString("target", target.toString());
        var segments = new ListTag();
        path.forEach(p -> segments.add(StringTag.valueOf(p)));
        change.put("path", segments);
        change.put("value", value);
        var modified = new ListTag();
        modified.add(change);
        var removedList = new ListTag();
        removedList.add(StringTag.valueOf(removed.toString()));
        var record = new CompoundTag();
        record.put("modified", modified);
        record.put("removed", removedList);
        return record;
    }

    @Test
    void instanceIsBakedByIdAndSavesBackItsRecord() throws IOException {
        UUID instance = UUID.randomUUID();
        CompoundTag overrides = record(ring, List.of("config", "radius"), FloatTag.valueOf(2), late);
        write(OUTER, outer(instance, SOURCE, overrides));

        FX fx = FXHelper.getFX(OUTER);
        assertNotNull(fx);
        assertSame(fx, FXHelper.getFX(OUTER), "cached");
        List<IFXObject> objects = fx.getFxData().objects();
        // The record removed b_late, so only the ring is placed after the instance object.
        assertEquals(2, objects.size(), "the instance and its placed ring; b_late was removed");
        assertInstanceOf(FXInstanceObject.class, objects.get(0));
        var placed = assertInstanceOf(ColliderObject.class, objects.get(1));
        // The placed copy's id combines the instance id with the source id, so two instances of
        // one source place objects with different ids.
        assertEquals(InstanceIds.xor(instance, ring), placed.id());
        assertEquals("ring", placed.getName());
        // The radius 2 comes from the override, while the shape is copied from the source
        // unchanged.
        assertEquals(2f, placed.config.getRadius());
        assertEquals(ColliderConfig.Shape.Sphere, placed.config.getShape());

        CompoundTag saved = fx.serializeNBT(Platform.getFrozenRegistry());
        ListTag savedObjects = saved.getCompoundOrEmpty("fxData").getListOrEmpty("fxObjects");
        assertEquals(1, savedObjects.size(), "placed objects are not saved");
        CompoundTag data = savedObjects.getCompoundOrEmpty(0).getCompoundOrEmpty("data");
        // The saved instance still names its source, keeps its own id and carries the record
        // exactly as written.
        assertEquals(SOURCE.toString(), data.getStringOr("fx", ""));
        assertEquals(instance.toString(), data.getCompoundOrEmpty("transform").getStringOr("id", ""));
        assertEquals(overrides, data.getCompoundOrEmpty("overrides"));
    }

    static InstanceBaker.Placement placementOf(FX fx) {
        return ((FXInstanceObject) fx.getFxData().objects().getFirst()).getPlacement();
    }

    @Test
    void cyclesAndMissingSourcesAreReportedAndKeptAsSaved() throws IOException {
        Identifier a = Identifier.fromNamespaceAndPath("photon", "test/cycle_a");
        Identifier b = Identifier.fromNamespaceAndPath("photon", "test/cycle_b");
        Identifier none = Identifier.fromNamespaceAndPath("photon", "test/none");
        write(a, outer(UUID.randomUUID(), b, new CompoundTag()));
        write(b, outer(UUID.randomUUID(), a, new CompoundTag()));
        UUID kept = UUID.randomUUID();
        CompoundTag overrides = record(ring, List.of("config", "radius"), FloatTag.valueOf(3), late);
        write(OUTER, outer(kept, none, overrides));

        // Files a and b each hold an instance of the other, so loading a must stop rather than
        // recurse.
        FX cyclic = assertDoesNotThrow(() -> FXHelper.getFX(a));
        assertNotNull(cyclic);
        // a places b, whose own instance of a would place a again: that one is kept as saved
        assertEquals(2, cyclic.getFxData().objects().size());
        var inner = assertInstanceOf(FXInstanceObject.class, cyclic.getFxData().objects().get(1));
        // The inner instance still names a as its source.
        assertEquals(a, inner.getFx());

        FX missing = FXHelper.getFX(OUTER);
        assertNotNull(missing);
        // test/none has no file, so the placement is MISSING, yet the instance is still built and
        // saved.
        assertEquals(InstanceBaker.Status.MISSING, placementOf(missing).status());
        CompoundTag data = missing.serializeNBT(Platform.getFrozenRegistry()).getCompoundOrEmpty("fxData")
                .getListOrEmpty("fxObjects").getCompoundOrEmpty(0).getCompoundOrEmpty("data");
        assertEquals(overrides, data.getCompoundOrEmpty("overrides"), "the record is kept as saved");
    }

    @Test
    void anOverrideThatNoLongerAppliesIsKeptAsUnused() throws IOException {
        // gone is not an object of the source, so its change has nothing to apply to.
        UUID gone = UUID.randomUUID();
        CompoundTag overrides = record(gone, List.of("config", "radius"), FloatTag.valueOf(4), late);
        UUID instance = UUID.randomUUID();
        write(OUTER, outer(instance, SOURCE, overrides));
        FX fx = FXHelper.getFX(OUTER);
        assertNotNull(fx);
        var placement = placementOf(fx);
        assertTrue(placement.isPlaced());
        // The change that found no target is listed, by its target id, among the placement's
        // unused changes.
        assertEquals(List.of(gone), placement.unused().modified().stream().map(m -> m.target()).toList());
        // Index 1 is the placed ring, after the instance object.
        var ring = (ColliderObject) fx.getFxData().objects().get(1);
        assertEquals(0.5f, ring.config.getRadius(), "the source value stands");
        CompoundTag data = fx.serializeNBT(Platform.getFrozenRegistry()).getCompoundOrEmpty("fxData")
                .getListOrEmpty("fxObjects").getCompoundOrEmpty(0).getCompoundOrEmpty("data");
        assertEquals(overrides, data.getCompoundOrEmpty("overrides"), "an unused change is not dropped on save");
    }

    @Test
    void diffRulesKeepRotationTypeAndFeatureSwitchesWhole() {
        // Rules for a collider object, applied while diffing two saved states.
        var rules = InstanceDiffRules.of("collider");
        CompoundTag from = new CompoundTag(), to = new CompoundTag();
        var transformFrom = new CompoundTag();
        var transformTo = new CompoundTag();
        var r0 = new ListTag();
        var r1 = new ListTag();
        // The two rotations are the identity quaternion and a turn about the y axis; apart from
        // its id, only this differs in the transform.
        for (float v : new float[]{0, 0, 0, 1}) r0.add(FloatTag.valueOf(v));
        for (float v : new float[]{0, 0.7f, 0, 0.7f}) r1.add(FloatTag.valueOf(v));
        transformFrom.put("localRotation", r0);
        transformTo.put("localRotation", r1);
        transformFrom.putString("id", UUID.randomUUID().toString());
        transformTo.putString("id", UUID.randomUUID().toString());
        from.put("transform", transformFrom);
        to.put("transform", transformTo);
        var featureFrom = new CompoundTag();
        featureFrom.putBoolean("_enable", false);
        featureFrom.putFloat("rate", 1);
        var featureTo = featureFrom.copy();
        // Both _enable and rate change, yet the diff must give a single change for the whole
        // trails tag.
        featureTo.putBoolean("_enable", true);
        featureTo.putFloat("rate", 2);
        from.put("trails", featureFrom);
        to.put("trails", featureTo);

        var changes = NbtPatch.diff(from, to, rules);
        // Sorting by each path's string fixes the order in which the two expected paths are
        // compared.
        assertEquals(List.of(List.of("trails"), InstanceDiffRules.ROTATION),
                changes.stream().map(NbtPatch.Change::path).sorted((x, y) -> x.toString().compareTo(y.toString())).toList(),
                "rotation and a toggled feature are single whole changes; the id is never recorded");
        // The rules refuse the parent id but accept a config field such as radius.
        assertFalse(rules.accepts(List.of("transform", "_parentId")));
        assertTrue(rules.accepts(List.of("config", "radius")));
    }
}
