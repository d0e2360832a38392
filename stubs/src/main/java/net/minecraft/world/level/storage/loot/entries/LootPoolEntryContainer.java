// Stand-in for Minecraft 1.21.1: an entry of a loot pool.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolEntryContainer {
    public abstract static class Builder {
        public abstract LootPoolEntryContainer build();
    }
}
