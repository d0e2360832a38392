// Stand-in for Minecraft 1.21.1: an NBT compound, a map from names to values (numbers, strings and UUIDs kept as Java values).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Object> tags = new LinkedHashMap<>();

    public void put(String key, Tag value) { tags.put(key, value); }

    public void putBoolean(String key, boolean value) { tags.put(key, (byte) (value ? 1 : 0)); }

    public void putInt(String key, int value) { tags.put(key, value); }

    public void putString(String key, String value) { tags.put(key, value); }

    public void putUUID(String key, UUID value) { tags.put(key, value); }

    /** Numbers read as any numeric type, 0 when missing or not a number. */
    private Number number(String key) {
        return tags.get(key) instanceof Number n ? n : 0;
    }

    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }

    public int getInt(String key) { return number(key).intValue(); }

    public String getString(String key) { return tags.get(key) instanceof String s ? s : ""; }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under the key (the element type is not checked), an empty list when missing. */
    public ListTag getList(String key, int type) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v instanceof Tag t ? t.copy() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof String ? "\"" + v + "\"" : v));
        return sb.append('}').toString();
    }
}
