// Stand-in for Kamen Rider Craft: Wizard's finishing kicks.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.RiderAbilities;

import net.minecraft.world.entity.LivingEntity;

public final class WizardRiderKicks {
    private WizardRiderKicks() {}

    public static void flameWizardKick(LivingEntity entity) {
        RiderAbilities.perform(entity, "wizard_kick_flame");
    }
}
