/*
 * Defines a harmful status effect with a dark red color that marks the penalty cooldown.
 */
package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 吃瘪（变身罚时）CD 标记效果
 */
public final class PenaltyCooldownEffect extends MobEffect {

    public PenaltyCooldownEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B1A1A);
    }
}
