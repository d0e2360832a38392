// Stand-in for Kamen Rider Craft: the Faiz rider mob.
package com.kelco.kamenridercraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class FaizEntity extends Monster {
    public FaizEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
