// Stand-in for the game's block reader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * The first block (or fluid) shape the segment of the context meets, walking the blocks it crosses in order from
     * its start; a miss at its end when none.
     */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        var from = context.getFrom();
        var to = context.getTo();
        // the walk starts a hair before the start and ends a hair past the end
        double sx = net.minecraft.util.Mth.lerp(-1.0E-7, from.x, to.x), sy = net.minecraft.util.Mth.lerp(-1.0E-7, from.y, to.y), sz = net.minecraft.util.Mth.lerp(-1.0E-7, from.z, to.z);
        double ex = net.minecraft.util.Mth.lerp(-1.0E-7, to.x, from.x), ey = net.minecraft.util.Mth.lerp(-1.0E-7, to.y, from.y), ez = net.minecraft.util.Mth.lerp(-1.0E-7, to.z, from.z);
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        var hit = clipAt(context, new BlockPos(x, y, z));
        if (hit != null) return hit;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx, deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy, deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tx = deltaX * (stepX > 0 ? 1 - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double ty = deltaY * (stepY > 0 ? 1 - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tz = deltaZ * (stepZ > 0 ? 1 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tx <= 1 || ty <= 1 || tz <= 1) {
            if (tx < ty) {
                if (tx < tz) { x += stepX; tx += deltaX; } else { z += stepZ; tz += deltaZ; }
            } else if (ty < tz) { y += stepY; ty += deltaY; } else { z += stepZ; tz += deltaZ; }
            hit = clipAt(context, new BlockPos(x, y, z));
            if (hit != null) return hit;
        }
        var d = to.subtract(from);
        // The miss face here points along the segment from start to end, but the game's clip takes
        // it from the end back to the start, so the two give opposite faces.
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.getApproximateNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /** The nearer of the block's and the fluid's hits at the position, or null. */
    private net.minecraft.world.phys.BlockHitResult clipAt(ClipContext context, BlockPos pos) {
        var block = clipShape(context.getBlockShape(getBlockState(pos), this, pos), pos, context.getFrom(), context.getTo());
        var fluid = clipShape(context.getFluidShape(getFluidState(pos), this, pos), pos, context.getFrom(), context.getTo());
        if (block == null) return fluid;
        if (fluid == null) return block;
        return context.getFrom().distanceToSqr(block.getLocation()) <= context.getFrom().distanceToSqr(fluid.getLocation()) ? block : fluid;
    }

    private static net.minecraft.world.phys.BlockHitResult clipShape(net.minecraft.world.phys.shapes.VoxelShape shape, BlockPos pos, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        double best = Double.MAX_VALUE;
        net.minecraft.world.phys.AABB bestBox = null;
        for (var part : shape.toAabbs()) {
            var box = part.move(pos.getX(), pos.getY(), pos.getZ());
            double t = box.clipFraction(from, to);
            if (t >= 0 && t < best) { best = t; bestBox = box; }
        }
        if (bestBox == null) return null;
        var at = new net.minecraft.world.phys.Vec3(from.x + (to.x - from.x) * best, from.y + (to.y - from.y) * best, from.z + (to.z - from.z) * best);
        // The inside flag is always false here. The game's VoxelShape.clip returns a hit at the
        // start, flagged inside, when the start already lies within the shape, and null for a
        // near-zero segment.
        return new net.minecraft.world.phys.BlockHitResult(at, face(bestBox, at, to.subtract(from)), pos, false);
    }

    /** The face of the box the ray came in through: the one the hit point lies on, against the ray. */
    private static net.minecraft.core.Direction face(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 d) {
        double[] gaps = {Math.abs(at.x - (d.x > 0 ? box.minX : box.maxX)), Math.abs(at.y - (d.y > 0 ? box.minY : box.maxY)), Math.abs(at.z - (d.z > 0 ? box.minZ : box.maxZ))};
        int axis = gaps[0] <= gaps[1] && gaps[0] <= gaps[2] ? 0 : gaps[1] <= gaps[2] ? 1 : 2;
        return switch (axis) {
            case 0 -> d.x > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
            case 1 -> d.y > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            default -> d.z > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
        };
    }
}
