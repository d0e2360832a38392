/*
 * Tags each server-side monster that joins a world wearing an item from the kamenridercraft
 * namespace in a head, chest, legs or feet slot. The tag is a boolean in its persistent data,
 * written only while the config switch is on.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * 与 Mob Champions 的兼容性：怪物加入世界时若已装备任意 KRC 盔甲，
 * 在其 persistent data 上打 MC_EQUIPPED_TAG 标记（受 HenshinConfig 开关控制）。
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class MobChampionCompat {

    private MobChampionCompat() {}

    /**
     * Persistent data key; this class only ever sets it to true and never clears it.
     */
    private static final String MC_EQUIPPED_TAG = "gh_lj_mc_equipped";

    /**
     * 判定是否为 KRC 物品：registry id 属于 kamenridercraft 命名空间。
     */
    private static boolean isKrcItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            // Only the namespace of the registry key is compared, so every item registered under
            // kamenridercraft counts, armor or not.
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id != null && "kamenridercraft".equals(id.getNamespace());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 检查生物是否装备任意 KRC 盔甲（头/胸/腿/脚）。*/
    private static boolean hasAnyKrcArmor(LivingEntity entity) {
        // Checks head, chest, legs and feet in that order and stops at the first match; the hand
        // slots are not checked.
        return isKrcItem(entity.getItemBySlot(EquipmentSlot.HEAD))
            || isKrcItem(entity.getItemBySlot(EquipmentSlot.CHEST))
            || isKrcItem(entity.getItemBySlot(EquipmentSlot.LEGS))
            || isKrcItem(entity.getItemBySlot(EquipmentSlot.FEET));
    }

    /**
     * Entity 入世 HIGH 优先级：服务端怪物若装备 KRC 盔甲，标记 MC_EQUIPPED_TAG。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoinLevelHigh(EntityJoinLevelEvent event) {
        try {
            // The switch is read on every join, so turning it on or off affects only entities that
            // join afterwards.
            if (!HenshinConfig.isMobChampionArmorProtectEnabled()) return;
            if (event.getLevel().isClientSide()) return;
            // Client-side joins and non-Monster entities are ignored, so the tag is only written
            // on server-side monsters.
            if (!(event.getEntity() instanceof Monster monster)) return;
            if (hasAnyKrcArmor(monster)) {
                monster.getPersistentData().putBoolean(MC_EQUIPPED_TAG, true);
            }
        } catch (Throwable t) {
            // 兼容模块失败时不影响游戏
        }
    }
}
