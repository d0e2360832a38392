// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.projectile.ThrownExperienceBottle
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownExperienceBottle extends Projectile {
    /**
     * Nothing happens on impact here; the game's bottle breaks and drops experience orbs.
     */
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) { super(type, level); }
}
