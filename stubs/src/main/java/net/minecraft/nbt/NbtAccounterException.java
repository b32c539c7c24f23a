// Stand-in for the game's NBT tags: the error thrown when reading goes over its byte quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NbtAccounterException(String message) {
        super(message);
    }
}
