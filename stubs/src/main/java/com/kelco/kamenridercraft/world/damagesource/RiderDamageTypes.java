// Stand-in for Kamen Rider Craft: its damage type keys (the type itself is registered by KamenRiderCraftCore).
package com.kelco.kamenridercraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class RiderDamageTypes {
    public static final ResourceKey<DamageType> RIDER_KICK =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("kamenridercraft", "rider_kick"));

    private RiderDamageTypes() {}
}
