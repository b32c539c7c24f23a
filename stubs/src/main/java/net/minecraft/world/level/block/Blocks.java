// Stand-in for the game's block list: a handful of real blocks with their real shapes (walls and panes unconnected
// unless set so).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;

import java.util.List;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock());
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock());
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(true));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock());
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock());
    public static final Block TORCH = register("torch", new OutlineOnlyBlock(net.minecraft.world.phys.shapes.Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 10 / 16.0, 10 / 16.0)));
    /**
     * This snow has no layers property, so it is always the single layer; the game's snow grows to
     * eight layers with collision.
     */
    public static final Block SNOW = register("snow", new OutlineOnlyBlock(net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, 2 / 16.0, 1)));
    public static final Block DIRT = register("dirt", new Block(true));
    // the wiki world's plaza and gallery
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(true));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(true));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(true));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock());
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(true));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock());
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(true));
    public static final Block BOOKSHELF = register("bookshelf", new Block(true));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock());
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new Block(true));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", new Block(true));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock());
    public static final Block BARREL = register("barrel", new Block(true));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(true));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", new SlabBlock());

    static {
        // Each tag holds only the one block named, so the other slabs and stairs here are
        // untagged, unlike the game's data-driven tags.
        tag("slabs", STONE_SLAB);
        tag("stairs", OAK_STAIRS);
        tag("fences", OAK_FENCE);
        tag("base_stone_overworld", STONE);
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }

    private static void tag(String name, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), List.of(blocks));
    }

    /** Runs the static registration. */
    public static void bootstrap() {}
}
