// Stand-in for Minecraft 1.21.1: reads and writes a compound in the binary NBT format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
    }

    private static byte typeOf(Object value) {
        if (value instanceof Byte) return Tag.TAG_BYTE;
        if (value instanceof Integer) return Tag.TAG_INT;
        if (value instanceof String) return Tag.TAG_STRING;
        if (value instanceof ListTag) return Tag.TAG_LIST;
        if (value instanceof CompoundTag) return Tag.TAG_COMPOUND;
        if (value instanceof UUID) return Tag.TAG_INT_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    private static void writePayload(Object value, DataOutput out) throws IOException {
        switch (typeOf(value)) {
            case Tag.TAG_BYTE -> out.writeByte((Byte) value);
            case Tag.TAG_INT -> out.writeInt((Integer) value);
            case Tag.TAG_STRING -> out.writeUTF((String) value);
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) value;
                out.writeByte(list.list.isEmpty() ? Tag.TAG_END : typeOf(list.list.get(0)));
                out.writeInt(list.size());
                for (Tag t : list.list) writePayload(t, out);
            }
            case Tag.TAG_COMPOUND -> {
                for (Map.Entry<String, Object> e : ((CompoundTag) value).tags.entrySet()) {
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF(e.getKey());
                    writePayload(e.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> { // UUID as four ints
                UUID uuid = (UUID) value;
                out.writeInt(4);
                for (long half : new long[] {uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()}) {
                    out.writeInt((int) (half >> 32));
                    out.writeInt((int) half);
                }
            }
        }
    }

    /**
     * Reads only byte, int, string, list, compound and int-array tags; the game also reads short,
     * long, float, double, byte-array and long-array tags, which fail here.
     */
    private static Object readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return in.readByte();
            case Tag.TAG_INT: return in.readInt();
            case Tag.TAG_STRING: return in.readUTF();
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add((Tag) readPayload(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.tags.put(key, readPayload(t, in));
                }
                return tag;
            }
            case Tag.TAG_INT_ARRAY: {
                // The game reads an int array of any length; here only four ints are accepted,
                // returned as a UUID.
                if (in.readInt() != 4) throw new IOException("Only UUID int arrays are supported");
                long most = ((long) in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
                long least = ((long) in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
                return new UUID(most, least);
            }
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
