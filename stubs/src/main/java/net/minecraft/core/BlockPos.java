// Stand-in for the game's block position, with the game's 26/12/26-bit long packing.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Adds block-grid helpers to Vec3i; asLong packs x into bits 38 to 63, z into 12 to 37 and y into
 * 0 to 11, each sign-extended when read back.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_OFFSET = Y_BITS, X_OFFSET = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static long asLong(int x, int y, int z) {
        return (x & XZ_MASK) << X_OFFSET | (z & XZ_MASK) << Z_OFFSET | (y & Y_MASK);
    }

    public static int getX(long packed) { return (int) (packed << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }

    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    public static int getZ(long packed) { return (int) (packed << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos immutable() { return this; }

    public Vec3 getCenter() { return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
