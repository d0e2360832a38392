// Stand-in for Kamen Rider Craft: the ability runner (a named ability: cooldown, ability meter, a hit on what stands in front, kicks as rider kicks).
package com.kelco.kamenridercraft.abilities;

import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RiderAbilities {
    /** Ticks an ability runs for (ABILITY_TICK). */
    public static final int ABILITY_TICKS = 20;
    /** Ability name -> {meter cost, cooldown ticks, damage}. */
    public static final Map<String, int[]> ABILITIES = Map.of(
            "rider_punch", new int[] {50, 40, 8},
            "rider_kick", new int[] {100, 100, 15},
            "joker_memory_kick", new int[] {100, 100, 15},
            "wizard_kick_flame", new int[] {100, 100, 15},
            "clock_up", new int[] {100, 100, 0});

    private RiderAbilities() {}

    /** Performs the ability; false (nothing done) for an unknown name, a running cooldown or too little meter. */
    public static boolean perform(LivingEntity user, String name) {
        int[] ability = ABILITIES.get(name);
        AttributeInstance meter = user.getAttribute(KamenRiderCraftCore.ABILITY_METER);
        if (ability == null || meter == null || meter.getValue() < ability[0]
                || user.getData(AttachmentTypes.ABILITY_COOLDOWN.get()) > 0) return false;
        meter.setBaseValue(meter.getValue() - ability[0]);
        user.setData(AttachmentTypes.USED_ABILITY.get(), name);
        user.setData(AttachmentTypes.ABILITY_TICK.get(), ABILITY_TICKS);
        user.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), ability[1]);
        if (ability[2] > 0) {
            Vec3 look = user.getLookAngle();
            Vec3 c = user.position().add(look.x * 1.5, 0, look.z * 1.5);
            DamageSource source = !name.contains("kick") ? user.damageSources().mobAttack(user)
                    : new DamageSource(user.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(RiderDamageTypes.RIDER_KICK), user, user, user.position());
            for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(c.x - 1.5, c.y - 0.5, c.z - 1.5, c.x + 1.5, c.y + 2.5, c.z + 1.5), e -> e != user && e.isAlive())) {
                target.hurt(source, ability[2]);
            }
        }
        return true;
    }

    /** Each server entity tick: the cooldown and the ability ticks run down; the used ability ends with its ticks. */
    public static void tick(Entity entity) {
        if (entity.level().isClientSide()) return;
        int cooldown = entity.getData(AttachmentTypes.ABILITY_COOLDOWN.get());
        if (cooldown > 0) entity.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), cooldown - 1);
        int ticks = entity.getData(AttachmentTypes.ABILITY_TICK.get());
        if (ticks > 0) entity.setData(AttachmentTypes.ABILITY_TICK.get(), ticks - 1);
        if (ticks == 1) entity.setData(AttachmentTypes.USED_ABILITY.get(), "");
    }
}
