/*
 * Sends the punch and kick keys to KRC abilities for a transformed player. It also flips the
 * per-player kick mode stored in HenshinConfig and pushes the change to the client, and it
 * advances the Decade and Zi-O kick controllers once per server player tick.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.zio.ZioKickController;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 踢技模式切换、通用骑士拳/踢（无专属技能的形态走 KRC ability），
 * 以及 Zi-O / Decade 系骑士踢的逐 tick 推进。
 */
public final class KickService {

    private KickService() {}

    /** 切换踢技模式，同步客户端，返回新状态提示。 */
    public static Component toggleKickMode(ServerPlayer player) {
        // Reads the stored mode, inverts it and saves it before syncing, so the client receives
        // the new value.
        boolean on = !HenshinConfig.kickMode(player.getUUID());
        HenshinConfig.setKickMode(player.getUUID(), on);
        HenshinService.syncClientState(player);
        return Component.translatable(on ? "message.generic_henshin.kick_mode_on" : "message.generic_henshin.kick_mode_off");
    }

    /**
     * Punch and kick share doAbility and differ only in the ability name they pass.
     */
    public static Component doPunch(ServerPlayer player) {
        return doAbility(player, "rider_punch");
    }

    public static Component doKick(ServerPlayer player) {
        return doAbility(player, "rider_kick");
    }

    /** 未变身 / ability 归 KRC 自己的按键 → null；冷却中、能量不足 → 对应消息；否则交给 KRC 执行。 */
    private static Component doAbility(ServerPlayer player, String ability) {
        if (!KrcCompat.isTransformed(player)) return null;
        String resolved = FormAbilityHelper.resolveServerAbility(player, ability);
        if (resolved == null) return null;
        // Any positive cooldown stops the request here, without calling KRC.
        if (KrcCompat.getAbilityCooldown(player) > 0) return Component.translatable("message.generic_henshin.kick_cooldown");
        // 冷却已排除：KRC 拒绝即能量不足
        if (!KrcCompat.triggerAbility(player, resolved)) return Component.translatable("message.generic_henshin.energy_insufficient");
        return null;
    }

    /** 服务端每 tick 推进进行中的 Decade 系 / Zi-O 骑士踢。 */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are advanced, with Decade running before Zi-O on each tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            DecadeKickController.tick(player);
            ZioKickController.tick(player);
        }
    }
}
