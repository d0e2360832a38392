// Stand-in for Minecraft 1.21.1: a loot entry that drops one item, with a weight and functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolEntryContainer {
    private final Item item;
    private final int weight;
    private final List<LootItemFunction> functions;

    private LootItem(Item item, int weight, List<LootItemFunction> functions) {
        this.item = item;
        this.weight = weight;
        this.functions = functions;
    }

    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item.asItem());
    }

    /** e.g. {@code kamenridercraft:decade_card weight 3 [count 1.0]}. */
    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(item) + " weight " + weight + " " + functions;
    }

    /**
     * Only a weight and functions are kept here; the game's entries also take conditions and a
     * quality.
     */
    public static class Builder extends LootPoolEntryContainer.Builder {
        private final Item item;
        private int weight = 1;
        private final List<LootItemFunction> functions = new ArrayList<>();

        private Builder(Item item) {
            this.item = item;
        }

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        @Override
        public LootItem build() {
            return new LootItem(item, weight, List.copyOf(functions));
        }
    }
}
