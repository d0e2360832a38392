// Stand-in for Kamen Rider Craft: W's finishing kicks.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.RiderAbilities;

import net.minecraft.world.entity.LivingEntity;

public final class WRiderKicks {
    private WRiderKicks() {}

    public static void jokerMemoryKick(LivingEntity entity) {
        RiderAbilities.perform(entity, "joker_memory_kick");
    }
}
