// Stand-in for Minecraft 1.21.1: net.minecraft.server.Bootstrap (fills the vanilla registry entries once)
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /** Registers the vanilla items, effects, attributes, entity types and damage types (the game loads the last from data). */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Object[] loaded = {Items.AIR, MobEffects.DAMAGE_BOOST, Attributes.MAX_HEALTH, EntityType.PLAYER};
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, DamageTypes.GENERIC, new DamageType("generic", 0.0F));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, DamageTypes.FALL, new DamageType("fall", 0.0F));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, DamageTypes.EXPLOSION, new DamageType("explosion", 0.1F));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F));
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));
    }
}
