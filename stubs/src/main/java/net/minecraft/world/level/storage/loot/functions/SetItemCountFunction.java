// Stand-in for Minecraft 1.21.1: the loot function that sets the dropped count.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider value;

    private SetItemCountFunction(NumberProvider value) {
        this.value = value;
    }

    public static LootItemFunction.Builder setCount(NumberProvider value) {
        return () -> new SetItemCountFunction(value);
    }

    @Override
    public String toString() { return "count " + value; }
}
