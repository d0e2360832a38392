// Stand-in for Minecraft 1.21.1: a loot pool (rolls, bonus rolls, weighted entries).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Holds a pool's rolls, bonus rolls and entries but never rolls them, and its builder takes no
 * conditions or functions, unlike Minecraft.
 */
public class LootPool {
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(NumberProvider rolls, NumberProvider bonusRolls, List<LootPoolEntryContainer> entries) {
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
        this.entries = entries;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    /** e.g. {@code rolls 1.0, bonus 0.0, 2 entries: [a weight 3 [count 1.0], b weight 1 [count 1.0]]}. */
    @Override
    public String toString() {
        return "rolls " + rolls + ", bonus " + bonusRolls + ", " + entries.size() + " entries: " + entries;
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.exactly(1.0f);
        private NumberProvider bonusRolls = ConstantValue.exactly(0.0f);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder setBonusRolls(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, bonusRolls, List.copyOf(entries));
        }
    }
}
