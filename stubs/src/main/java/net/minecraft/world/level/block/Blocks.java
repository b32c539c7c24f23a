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
    public static final Block SNOW = register("snow", new OutlineOnlyBlock(net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, 2 / 16.0, 1)));
    public static final Block DIRT = register("dirt", new Block(true));

    static {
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
