// Stand-in for the game's block position argument: three integers, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Parses three space-separated axes, each an integer or ~ with an optional offset, and resolves
 * them against the source position at execution, flooring to block coordinates.
 */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType UNLOADED = new SimpleCommandExceptionType(new LiteralMessage("That position is not loaded"));
    private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

    /** One axis: a value, relative to the source when marked with ~. */
    private record Axis(boolean relative, double value) {
        double resolve(double origin) { return relative ? origin + value : value; }
    }

    public record Coordinates(Axis x, Axis y, Axis z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new BlockPos(Mth.floor(x.resolve(at.x)), Mth.floor(y.resolve(at.y)), Mth.floor(z.resolve(at.z)));
        }
    }

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** The position, which must be in a chunk the server has loaded and inside the build height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        var level = context.getSource().getLevel();
        // Unlike the game, the build-height test runs before the loaded-chunk test, and no
        // horizontal world limit is checked.
        if (level.isOutsideBuildHeight(pos.getY())) throw OUT_OF_WORLD.create();
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) throw UNLOADED.create();
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Axis x = axis(reader, start);
        expectSpace(reader, start);
        Axis y = axis(reader, start);
        expectSpace(reader, start);
        Axis z = axis(reader, start);
        return new Coordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static Axis axis(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) {
            reader.setCursor(start);
            throw INCOMPLETE.createWithContext(reader);
        }
        // Local ^ coordinates, which the game accepts, are not read here; a ^ fails as a missing
        // integer.
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') return new Axis(true, 0);
            return new Axis(true, reader.readDouble());
        }
        return new Axis(false, reader.readInt());
    }
}
