// Stand-in for Kamen Rider Craft: its mob effects (plain markers here).
package com.kelco.kamenridercraft.effects;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EffectCore {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, KamenRiderCraftCore.MODID);

    public static final DeferredHolder<MobEffect, MobEffect> PUNCH = register("punch", MobEffectCategory.BENEFICIAL);
    public static final DeferredHolder<MobEffect, MobEffect> EXPLODE = register("explode", MobEffectCategory.HARMFUL);
    public static final DeferredHolder<MobEffect, MobEffect> FORM_LOCK = register("form_lock", MobEffectCategory.NEUTRAL);
    public static final DeferredHolder<MobEffect, MobEffect> FORM_TIMEOUT = register("form_timeout", MobEffectCategory.NEUTRAL);
    public static final DeferredHolder<MobEffect, MobEffect> FLYING = register("flying", MobEffectCategory.BENEFICIAL);
    public static final DeferredHolder<MobEffect, MobEffect> GLIDE = register("glide", MobEffectCategory.BENEFICIAL);

    private EffectCore() {}

    private static DeferredHolder<MobEffect, MobEffect> register(String name, MobEffectCategory category) {
        return EFFECTS.register(name, () -> new MobEffect(category, 0xFFFFFF) {});
    }
}
