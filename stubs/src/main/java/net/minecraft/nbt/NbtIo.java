// Stand-in for the game's NBT tags: reading and writing the binary NBT format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Big-endian binary NBT. A file holds one named root: type id {@link Tag#TAG_COMPOUND}, the name ""
 * (modified UTF-8, as {@link DataOutput#writeUTF}), then the compound's payload. The compressed form is
 * that, gzipped. Malformed input (truncated, unknown type id, negative length, nesting deeper than
 * {@value #MAX_DEPTH}) throws {@link IOException}; going over the accounter's quota throws
 * {@link NbtAccounterException}. Streams passed in are not closed.
 */
public final class NbtIo {
    static final int MAX_DEPTH = 512;
    /** Arrays and lists grow in steps, so a corrupt length can not allocate more than the data holds. */
    private static final int CHUNK = 1 << 16;

    private NbtIo() {
    }

    // ---- compressed ----

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        var gzip = new GZIPOutputStream(out);
        var data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, (DataOutput) data);
        data.flush();
        gzip.finish();
        out.flush();
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    // ---- uncompressed ----

    public static void write(CompoundTag tag, Path file) throws IOException {
        try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(tag, (DataOutput) out);
        }
    }

    /** Null when the file does not exist. */
    public static CompoundTag read(Path file) throws IOException {
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound, found type " + type);
        }
        // This stub charges the accounter only for the bytes read from the stream, unlike the
        // game, whose tag types also charge a fixed in-memory size for each tag, so a quota runs
        // out later here than in the game.
        accounter.accountBytes(1);
        readString(in, accounter);
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    // ---- payloads ----

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        switch (type) {
            case Tag.TAG_END -> {
                return EndTag.INSTANCE;
            }
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(1);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                accounter.accountBytes(2);
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(4);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(8);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(4);
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(8);
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(readString(in, accounter));
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int length = readLength(in, accounter, 1);
                byte[] data = new byte[Math.min(length, CHUNK)];
                for (int done = 0; done < length; ) {
                    if (done == data.length) data = Arrays.copyOf(data, grow(done, length));
                    int step = data.length - done;
                    in.readFully(data, done, step);
                    done += step;
                }
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = readLength(in, accounter, 4);
                int[] data = new int[Math.min(length, CHUNK)];
                for (int i = 0; i < length; i++) {
                    if (i == data.length) data = Arrays.copyOf(data, grow(i, length));
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int length = readLength(in, accounter, 8);
                long[] data = new long[Math.min(length, CHUNK)];
                for (int i = 0; i < length; i++) {
                    if (i == data.length) data = Arrays.copyOf(data, grow(i, length));
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                checkDepth(depth);
                accounter.accountBytes(1);
                byte elementType = in.readByte();
                checkType(elementType);
                int length = readLength(in, accounter, 4);
                if (elementType == Tag.TAG_END && length > 0) {
                    throw new IOException("List of " + length + " elements has no element type");
                }
                var elements = new ArrayList<Tag>(Math.min(length, CHUNK));
                for (int i = 0; i < length; i++) {
                    Tag element = readPayload(elementType, in, accounter, depth + 1);
                    elements.add(ListTag.isWrapper(element) ? ((CompoundTag) element).get(ListTag.WRAPPER_KEY) : element);
                }
                return new ListTag(elements);
            }
            case Tag.TAG_COMPOUND -> {
                checkDepth(depth);
                var compound = new CompoundTag();
                while (true) {
                    accounter.accountBytes(1);
                    byte entryType = in.readByte();
                    if (entryType == Tag.TAG_END) return compound;
                    checkType(entryType);
                    String key = readString(in, accounter);
                    compound.put(key, readPayload(entryType, in, accounter, depth + 1));
                }
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }

    private static void checkType(byte type) throws IOException {
        if (type < Tag.TAG_END || type > Tag.TAG_LONG_ARRAY) throw new IOException("Unknown tag type " + type);
    }

    private static void checkDepth(int depth) throws IOException {
        if (depth >= MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
    }

    /** Reads a non-negative element count and accounts for it and for its elements' size. */
    private static int readLength(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        accounter.accountBytes(4);
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative length " + length);
        accounter.accountBytes((long) length * elementBytes);
        return length;
    }

    private static int grow(int size, int length) {
        return (int) Math.min(length, 2L * size);
    }

    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        String text = in.readUTF();
        accounter.accountBytes(2 + 2L * text.length());
        return text;
    }
}
