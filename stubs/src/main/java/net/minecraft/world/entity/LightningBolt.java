// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.LightningBolt (the flash and thunder; gone after two ticks)
package net.minecraft.world.entity;

import net.minecraft.client.main.Out;
import net.minecraft.world.level.Level;

/**
 * Prints thunder once and then goes; no fire or damage, unlike Minecraft.
 */
public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        if (tickCount++ == 0) Out.line("sound", "minecraft:entity.lightning_bolt.thunder" + (visualOnly ? " (visual only)" : ""));
        else discard();
    }
}
