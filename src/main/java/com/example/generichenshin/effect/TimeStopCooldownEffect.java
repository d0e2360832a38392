/*
 * A neutral mob effect with no behaviour beyond a fixed colour, so its mere presence can act as a
 * marker.
 */
package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 时间停止 CD 标记效果
 */
public final class TimeStopCooldownEffect extends MobEffect {

    public TimeStopCooldownEffect() {
        super(MobEffectCategory.NEUTRAL, 0x3A2E6E);
    }
}
