// Stand-in for Minecraft 1.21.1: a number used by loot (rolls, counts).
package net.minecraft.world.level.storage.loot.providers.number;

public interface NumberProvider {
}
