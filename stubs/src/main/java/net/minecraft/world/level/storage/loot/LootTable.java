// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: a loot table, a list of pools that mods can add to.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Stand-in: an empty table (the launcher's {@code loot <id>} line loads one and fires LootTableLoadEvent). */
    public LootTable() {}

    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    /** One line per pool: {@code pool <n>: rolls ..., bonus ..., <k> entries: [<item id> weight <w> [count <c>], ...]}. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < pools.size(); i++) lines.add("pool " + (i + 1) + ": " + pools.get(i));
        return lines;
    }
}
