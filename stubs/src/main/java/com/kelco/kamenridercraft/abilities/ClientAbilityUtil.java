// Stand-in for Kamen Rider Craft: the HUD icon of an ability (null for a name KRC does not know).
package com.kelco.kamenridercraft.abilities;

import net.minecraft.resources.ResourceLocation;

public final class ClientAbilityUtil {
    private ClientAbilityUtil() {}

    public static ResourceLocation returnAbilityIcon(String ability) {
        return RiderAbilities.ABILITIES.containsKey(ability)
                ? ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/ability/" + ability + ".png") : null;
    }
}
