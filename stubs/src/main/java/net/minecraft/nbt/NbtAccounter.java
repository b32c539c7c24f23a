// Stand-in for the game's NBT tags: the byte quota a read may use.
package net.minecraft.nbt;

/**
 * Counts the bytes a read has taken in; going over the quota throws {@link NbtAccounterException}.
 * One accounter is meant for one read.
 */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** Adds {@code bytes} to the usage; throws when it goes over the quota. */
    public void accountBytes(long bytes) {
        if (bytes < 0 || bytes > quota - usage) {
            throw new NbtAccounterException("NBT is too big: tried to use " + bytes + " more bytes after "
                    + usage + " of a quota of " + quota);
        }
        usage += bytes;
    }

}
