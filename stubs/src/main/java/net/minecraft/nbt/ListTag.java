// Stand-in for Minecraft 1.21.1: an NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) { return list.add(tag); }

    public int size() { return list.size(); }

    /**
     * An index out of range throws here; the game gives an empty compound.
     */
    public CompoundTag getCompound(int index) {
        return list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.add(t.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() { return list.toString(); }
}
