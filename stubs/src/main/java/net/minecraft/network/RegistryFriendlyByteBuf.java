// Stand-in for the game's packet buffer: the game's wire forms (VarInt, UTF-8 with a length, packed block positions) over a byte array.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private byte[] data;
    private int writeIndex, readIndex;

    public RegistryFriendlyByteBuf() { this.data = new byte[64]; }

    /** A buffer to read the given bytes. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writeIndex = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writeIndex); }

    public int readableBytes() { return writeIndex - readIndex; }

    public RegistryFriendlyByteBuf writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writeIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("Read past the end of the packet");
        return data[readIndex++];
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public RegistryFriendlyByteBuf writeLong(long value) {
        for (int i = 7; i >= 0; i--) writeByte((int) (value >>> (i * 8)));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | (readByte() & 0xFF);
        return value;
    }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public RegistryFriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than the packet");
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public RegistryFriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public RegistryFriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public RegistryFriendlyByteBuf writeUtf(String text) {
        // Only the character count is checked here, unlike the game, which also refuses text whose
        // UTF-8 form is longer than three times the limit.
        if (text.length() > MAX_STRING) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + MAX_STRING + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public String readUtf() {
        int n = readVarInt();
        // Unlike the game, this stub checks only the byte length, not the character count of the
        // decoded string against the limit.
        if (n < 0 || n > readableBytes() || n > MAX_STRING * 3) throw new IllegalStateException("The received string length is invalid: " + n);
        String text = new String(data, readIndex, n, StandardCharsets.UTF_8);
        readIndex += n;
        return text;
    }

    public RegistryFriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }

    public Identifier readIdentifier() {
        String text = readUtf();
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw new IllegalStateException("Invalid id in packet: " + text);
        return id;
    }
}
