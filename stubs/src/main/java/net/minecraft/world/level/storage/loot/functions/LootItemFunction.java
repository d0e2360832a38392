// Stand-in for Minecraft 1.21.1: a function applied to a dropped item stack.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
    interface Builder {
        LootItemFunction build();
    }
}
