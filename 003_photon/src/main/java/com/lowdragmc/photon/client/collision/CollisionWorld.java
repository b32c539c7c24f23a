package com.lowdragmc.photon.client.collision;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.lowdragmc.photon.PhotonConfig;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * The collision-side world: owns the per-{@link Level} {@linkplain SectionSnapshot section cache}
 * and the world version, exposed to queries through {@link BlockBoxSource}.
 *
 * <h2>World handle and version</h2>
 * <ul>
 *   <li>Instances live in a synchronized {@code WeakHashMap<Level, CollisionWorld>} — entries vanish
 *       with the level, and {@link #levelUnloaded} removes them explicitly.</li>
 *   <li>{@link #version} bumps on every block change, chunk-column change and wholesale
 *       replacement.</li>
 * </ul>
 *
 * <h2>Section cache lifetime</h2>
 * <ul>
 *   <li>Worlds are invalidated from {@link #blockChanged} / {@link #chunkChanged} /
 *       {@link #blocksReplaced}.</li>
 *   <li>For a {@link DummyWorld}, each {@link #of} rebuilds the whole cache when it is dirty or
 *       when the filled-block count changed, grouping the filled blocks into sections.</li>
 *   <li>Other worlds evict by last use: every {@code EVICT_INTERVAL} ticks, sections unused for
 *       {@code EVICT_AGE} ticks are dropped; once {@link PhotonConfig#collisionSectionCacheLimit}
 *       is exceeded, sections unused for {@code EVICT_INTERVAL} ticks and cached empty sections
 *       are dropped as well. DummyWorld caches are never evicted.</li>
 *   <li>{@link #version} bumps only on block-set changes, <b>not on eviction</b> — eviction drops
 *       cache, not truth.</li>
 * </ul>
 *
 * <h2>Threading</h2>
 * <ul>
 *   <li>Sections are rebuilt from the level only on the main thread, or for client levels inside
 *       a parallel window ({@link #beginParallel}). Otherwise a miss returns {@code null} and the
 *       query reports itself incomplete.</li>
 *   <li>{@link #section} returns {@link SectionSnapshot#EMPTY} outside the build height and for
 *       unloaded client chunks.</li>
 * </ul>
 */
public final class CollisionWorld implements BlockBoxSource {

    private static final Map<Level, CollisionWorld> WORLDS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /** Monotonic source of instance ids. */
    private static final AtomicLong IDS = new AtomicLong();

    private enum Kind { CLIENT, DUMMY, OTHER }

    /** Unique id of this instance. */
    final long id = IDS.incrementAndGet();
    private final WeakReference<Level> level;
    private final Kind kind;
    private final int minSection;
    private final int maxSection; // exclusive

    private final ConcurrentHashMap<Long, SectionSnapshot> sections = new ConcurrentHashMap<>();
    /**
     * Open parallel-processing windows: while > 0, client sections may be rebuilt from the level
     * off the main thread; outside a window, off-thread misses return {@code null}.
     */
    private final AtomicInteger parallelWindows = new AtomicInteger();
    private volatile int version;
    /** Game time of the last {@link #prepare}; stamped into each snapshot's last use. */
    private volatile long now;
    /** DummyWorld only: a block event arrived since the last rebuild — the filled-set size alone
     *  can't see a removal followed by an addition (count unchanged). */
    private boolean dummyDirty = true;
    private int dummyFilled = -1;

    // ---- LRU eviction ----
    // Sections not read for more than EVICT_AGE ticks are dropped; the scan runs
    // once every EVICT_INTERVAL ticks.
    private static final int EVICT_INTERVAL = 200;
    // Past the configured cache limit, the age threshold drops to EVICT_INTERVAL
    // and cached empty sections are dropped too.
    private static final int EVICT_AGE = 1200;
    private long lastEviction;

    private CollisionWorld(Level level) {
        this.level = new WeakReference<>(level);
        this.kind = level instanceof ClientLevel ? Kind.CLIENT
                : level instanceof DummyWorld ? Kind.DUMMY : Kind.OTHER;
        this.minSection = level.getMinSectionY();
        this.maxSection = level.getMaxSectionY() + 1;
    }

    public static CollisionWorld of(Level level) {
        CollisionWorld world = WORLDS.computeIfAbsent(level, CollisionWorld::new);
        world.prepare(level);
        return world;
    }

    /** Existing instance only, without creating or preparing one. */
    @Nullable
    private static CollisionWorld existing(Level level) {
        return WORLDS.get(level);
    }

    /** Single-block change. */
    public static void blockChanged(Level level, int x, int y, int z) {
        CollisionWorld world = existing(level);
        if (world != null) world.invalidateBlock(x, y, z);
    }

    /** Chunk-column change. */
    public static void chunkChanged(Level level, int chunkX, int chunkZ) {
        CollisionWorld world = existing(level);
        if (world != null) world.invalidateColumn(chunkX, chunkZ);
    }

    /** Wholesale block-content replacement. */
    public static void blocksReplaced(Level level) {
        CollisionWorld world = existing(level);
        if (world != null) world.invalidateAll();
    }

    /** Drops the cached world of an unloaded level. */
    public static void levelUnloaded(Level level) {
        WORLDS.remove(level);
    }

    @Nullable
    public Level level() {
        return level.get();
    }

    /** Number of cached sections. */
    public int sectionCount() {
        return sections.size();
    }

    /** Block-content version; bumps on every invalidation. */
    public int version() {
        return version;
    }

    /**
     * Opens a parallel-processing window (paired with {@link #endParallel}): while open, client
     * sections may be rebuilt from the level off the main thread. Windows may nest.
     */
    public void beginParallel() {
        parallelWindows.incrementAndGet();
    }

    public void endParallel() {
        parallelWindows.decrementAndGet();
    }

    /** Client levels and DummyWorlds may be queried from parallel workers. */
    public static boolean isParallelSafe(Level level) {
        return level instanceof ClientLevel || level instanceof DummyWorld;
    }

    /** Stamps the current game time and maintains the cache: DummyWorlds are rebuilt when dirty
     *  or when their filled-block count changed, other worlds are periodically evicted. */
    private void prepare(Level level) {
        long now = level.getGameTime();
        this.now = now;
        if (kind == Kind.DUMMY) {
            LongSet filled = ((DummyWorld) level).getFilledBlocks();
            if (dummyDirty || filled.size() != dummyFilled) {
                rebuildDummy(level, filled.toLongArray());
            }
            return;
        }
        // Periodic LRU: drop sections inactive for more than EVICT_AGE ticks, or for more
        // than EVICT_INTERVAL ticks once the map exceeds
        // PhotonConfig.collisionSectionCacheLimit.
        if (now - lastEviction >= EVICT_INTERVAL || now < lastEviction) {
            lastEviction = now;
            int limit = com.lowdragmc.photon.PhotonConfig.INSTANCE.collisionSectionCacheLimit.get();
            boolean over = sections.size() > limit;
            long oldest = over ? now - EVICT_INTERVAL : now - EVICT_AGE;
            sections.values().removeIf(snapshot -> snapshot == SectionSnapshot.EMPTY
                    ? over // cached empty sections are kept until the limit is exceeded
                    : snapshot.lastUse < oldest);
        }
    }

    /**
     * DummyWorld rebuild: one snapshot per section that contains a filled block; every other
     * section reads as EMPTY.
     */
    private void rebuildDummy(Level level, long[] filled) {
        sections.clear();
        LongOpenHashSet keys = new LongOpenHashSet();
        for (long packed : filled) {
            keys.add(SectionPos.asLong(SectionPos.blockToSectionCoord(BlockPos.getX(packed)),
                    SectionPos.blockToSectionCoord(BlockPos.getY(packed)),
                    SectionPos.blockToSectionCoord(BlockPos.getZ(packed))));
        }
        for (LongIterator iterator = keys.iterator(); iterator.hasNext(); ) {
            long key = iterator.next();
            sections.put(key, SectionSnapshot.build(level, SectionPos.x(key),
                    SectionPos.y(key), SectionPos.z(key), null));
        }
        dummyFilled = filled.length;
        dummyDirty = false;
        version++;
    }

    private void invalidateBlock(int x, int y, int z) {
        if (kind == Kind.DUMMY) {
            dummyDirty = true;
            return;
        }
        int sx = SectionPos.blockToSectionCoord(x);
        int sy = SectionPos.blockToSectionCoord(y);
        int sz = SectionPos.blockToSectionCoord(z);
        sections.remove(SectionPos.asLong(sx, sy, sz));
        version++;
    }

    private void invalidateColumn(int chunkX, int chunkZ) {
        if (kind == Kind.DUMMY) {
            dummyDirty = true;
            return;
        }
        for (int sy = minSection; sy < maxSection; sy++) sections.remove(SectionPos.asLong(chunkX, sy, chunkZ));
        version++;
    }

    private void invalidateAll() {
        sections.clear();
        dummyDirty = true;
        version++;
    }

    // ---- Snapshot access ----

    /** Snapshot of a section, refreshing its last use. EMPTY outside the build height and for
     *  unfilled DummyWorld sections; {@code null} on a miss that can't be built on this thread. */
    @Nullable
    SectionSnapshot section(int sx, int sy, int sz) {
        if (sy < minSection || sy >= maxSection) return SectionSnapshot.EMPTY;
        long key = SectionPos.asLong(sx, sy, sz);
        SectionSnapshot snapshot = sections.get(key);
        if (snapshot == null) {
            if (kind == Kind.DUMMY) return SectionSnapshot.EMPTY;
            Level lvl = canBuild() ? level.get() : null;
            if (lvl == null) return null;
            snapshot = sections.computeIfAbsent(key, k -> build(lvl, sx, sy, sz));
        }
        touch(snapshot);
        return snapshot;
    }

    private void touch(SectionSnapshot snapshot) {
        long now = this.now;
        if (snapshot != SectionSnapshot.EMPTY && snapshot.lastUse != now) {
            snapshot.lastUse = now;
        }
    }

    /** {@link #section} memoized in the buffer's per-slot section cache. */
    @Nullable
    private SectionSnapshot cachedSection(BoxBuffer out, int sx, int sy, int sz) {
        if (sy < minSection || sy >= maxSection) return SectionSnapshot.EMPTY;
        long key = SectionPos.asLong(sx, sy, sz);
        int slot = BoxBuffer.sectionSlot(key);
        SectionSnapshot cached = out.sectionValues[slot];
        if (cached != null && out.sectionKeys[slot] == key) {
            touch(cached);
            return cached;
        }
        SectionSnapshot snapshot = section(sx, sy, sz);
        if (snapshot != null) {
            out.sectionKeys[slot] = key;
            out.sectionValues[slot] = snapshot;
        }
        return snapshot;
    }

    /** Rebuilding is allowed for client levels inside a parallel window, otherwise only on the
     *  main thread. */
    private boolean canBuild() {
        if (parallelWindows.get() > 0 && kind == Kind.CLIENT) return true;
        return Minecraft.getInstance().isSameThread();
    }

    /** Client levels read the loaded chunk's section (EMPTY when the chunk isn't loaded);
     *  other levels build from the level directly. */
    private SectionSnapshot build(Level lvl, int sx, int sy, int sz) {
        if (kind != Kind.CLIENT) return SectionSnapshot.build(lvl, sx, sy, sz, null);
        LevelChunk chunk = ((ClientLevel) lvl).getChunkSource().getChunk(sx, sz, false);
        return chunk == null ? SectionSnapshot.EMPTY
                : SectionSnapshot.build(lvl, sx, sy, sz, sectionOf(chunk, sy));
    }

    @Nullable
    private LevelChunkSection sectionOf(LevelChunk chunk, int sy) {
        int index = chunk.getSectionIndexFromSectionY(sy);
        LevelChunkSection[] sections = chunk.getSections();
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    /** Single-block state: air for empty sections, {@code null} when the section is not
     *  available on this thread. */
    @Nullable
    public BlockState stateAt(int x, int y, int z) {
        SectionSnapshot snapshot = section(x >> 4, y >> 4, z >> 4);
        if (snapshot == null) return null;
        if (snapshot == SectionSnapshot.EMPTY) return Blocks.AIR.defaultBlockState();
        return snapshot.palette[snapshot.paletteIndex(SectionSnapshot.cell(x, y, z))];
    }

    /**
     * Gathers the block and fluid boxes overlapping the given box into {@code out}. In sections
     * holding large shapes, cells within a one-block margin around the box are scanned as well,
     * so shapes extending past their own cell are caught. Returns whether the query is complete
     * ({@code false} when some section could not be loaded).
     */
    @Override
    public boolean collect(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                           int mask, @Nullable BlockFilter filter, BoxBuffer out) {
        if (minX > maxX || minY > maxY || minZ > maxZ) return true;
        out.useSectionCache(this, version);
        // Cells covered by the box, then the same range widened by a one-block margin
        int innerX0 = Mth.floor(minX), innerX1 = Mth.floor(maxX);
        int innerY0 = Mth.floor(minY), innerY1 = Mth.floor(maxY);
        int innerZ0 = Mth.floor(minZ), innerZ1 = Mth.floor(maxZ);
        int x0 = innerX0 - 1, x1 = innerX1 + 1;
        int z0 = innerZ0 - 1, z1 = innerZ1 + 1;
        // Clamp the vertical range to the build height
        int y0 = Math.max(innerY0 - 1, minSection << 4);
        int y1 = Math.min(innerY1 + 1, (maxSection << 4) - 1);
        if (y0 > y1) return true; // box completely out of the buildable band
        boolean complete = true;
        for (int sx = x0 >> 4; sx <= x1 >> 4; sx++) {
            for (int sz = z0 >> 4; sz <= z1 >> 4; sz++) {
                for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
                    SectionSnapshot snapshot = cachedSection(out, sx, sy, sz);
                    if (snapshot == null) {
                        complete = false;
                        continue;
                    }
                    if (snapshot == SectionSnapshot.EMPTY) continue;
                    boolean margin = snapshot.anyLarge;
                    int fromX = Math.max(margin ? x0 : innerX0, sx << 4);
                    int toX = Math.min(margin ? x1 : innerX1, (sx << 4) + 15);
                    int fromY = Math.max(margin ? y0 : innerY0, sy << 4);
                    int toY = Math.min(margin ? y1 : innerY1, (sy << 4) + 15);
                    int fromZ = Math.max(margin ? z0 : innerZ0, sz << 4);
                    int toZ = Math.min(margin ? z1 : innerZ1, (sz << 4) + 15);
                    for (int x = fromX; x <= toX; x++) {
                        for (int z = fromZ; z <= toZ; z++) {
                            for (int y = fromY; y <= toY; y++) {
                                boolean inner = x >= innerX0 && x <= innerX1
                                        && y >= innerY0 && y <= innerY1
                                        && z >= innerZ0 && z <= innerZ1;
                                collectCell(snapshot, x, y, z, inner, minX, minY, minZ,
                                        maxX, maxY, maxZ, mask, filter, out);
                            }
                        }
                    }
                }
            }
        }
        return complete;
    }

    /**
     * Emits the boxes of one cell: block shapes (margin cells only for large shapes) when
     * {@code mask} bit 1 is set, and the fluid surface of inner cells when bit 2 is set.
     */
    private void collectCell(SectionSnapshot snapshot, int x, int y, int z, boolean inner,
                             double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                             int mask, @Nullable BlockFilter filter, BoxBuffer out) {
        int cell = SectionSnapshot.cell(x, y, z);
        int index = snapshot.paletteIndex(cell);
        BlockShape shape = snapshot.shapes[index];
        if ((mask & BLOCKS) != 0 && !shape.isEmpty() && (inner || shape.large)) {
            BlockState state = snapshot.palette[index];
            if (filter == null || filter.test(state)) {
                double[] boxes = shape.dynamic ? snapshot.dynamicBoxes(cell) : shape.boxes;
                for (int i = 0; i < boxes.length; i += 6) {
                    double bx0 = x + boxes[i], by0 = y + boxes[i + 1], bz0 = z + boxes[i + 2];
                    double bx1 = x + boxes[i + 3], by1 = y + boxes[i + 4], bz1 = z + boxes[i + 5];
                    // Only boxes that actually overlap the query box
                    if (bx0 < maxX && bx1 > minX && by0 < maxY && by1 > minY
                            && bz0 < maxZ && bz1 > minZ) {
                        out.add(bx0, by0, bz0, bx1, by1, bz1,
                                Contact.BLOCK, BlockPos.asLong(x, y, z), state);
                    }
                }
            }
        }
        if ((mask & FLUIDS) != 0 && inner && snapshot.anyFluid) {
            BlockState state = snapshot.palette[index];
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                // Skip surfaces covered by the same fluid above; an unavailable or empty section
                // above counts as uncovered
                SectionSnapshot aboveSection = cachedSection(out, x >> 4, (y + 1) >> 4, z >> 4);
                BlockState above = aboveSection == null || aboveSection == SectionSnapshot.EMPTY ? null
                        : aboveSection.palette[aboveSection.paletteIndex(
                        SectionSnapshot.cell(x, y + 1, z))];
                if (above == null || !above.getFluidState().getType().isSame(fluid.getType())) {
                    double height = fluid.getOwnHeight();
                    if (x + 1 > minX && x < maxX && y + height > minY && y < maxY
                            && z + 1 > minZ && z < maxZ) {
                        out.add(x, y, z, x + 1, y + height, z + 1,
                                Contact.FLUID, BlockPos.asLong(x, y, z), state);
                    }
                }
            }
        }
    }

}
