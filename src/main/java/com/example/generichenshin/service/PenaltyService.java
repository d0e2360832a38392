/*
 * Forces a transformed player out of henshin when a hit would leave them at or below the
 * configured threshold, and plays random action bar lines. onLivingDamage applies the penalty and
 * records an equip lock end time that isEquipLocked checks. maybePlayLine shows a line and queues
 * one resend, which onServerTick delivers once the server tick count reaches the due tick. Both
 * stores are cleared when the server stops.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 吃瘪系统：已变身玩家被打到阈值血量以下时强制解除变身（爆炸、击退、罚时、禁止穿甲、台词），
 * 以及变身/吃瘪台词（action bar，redelay 后重发一次）。
 */
public final class PenaltyService {

    private PenaltyService() {}

    private static final Random RANDOM = new Random();
    /** 每类台词条数：line.generic_henshin.{kind}.1..LINE_COUNT */
    private static final int LINE_COUNT = 3;
    /** 玩家 → 禁止穿甲结束的游戏时间。 */
    private static final Map<UUID, Long> EQUIP_LOCK_END = new ConcurrentHashMap<>();
    /** 待重发的台词：到 dueTick 那个服务器 tick 重发一次。 */
    private record PendingLine(ServerPlayer player, Component line, int dueTick) {}
    /**
     * The list is copy-on-write, so onServerTick can remove entries while it iterates over a
     * snapshot.
     */
    private static final List<PendingLine> PENDING_LINES = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!HenshinConfig.isPenaltyEnabled() || (HenshinConfig.isCreativeImmune() && player.isCreative())) return;
        Holder<MobEffect> cooldown = (Holder<MobEffect>) GenericHenshinMod.PENALTY_COOLDOWN;
        // An active cooldown effect, or a player who is not transformed, leaves the damage
        // untouched.
        if (player.hasEffect(cooldown) || !KrcCompat.isTransformed(player)) return;
        // Compares the health left after the hit with the threshold: health 10, damage 7 and
        // threshold 4 leave 3, so the penalty applies.
        if (player.getHealth() - event.getNewDamage() > HenshinConfig.getPenaltyThreshold()) return;

        // 吃下这一击但不倒下：血量回到 resetHealth
        event.setNewDamage(0);
        // Converts seconds to ticks at 20 per second, so 30 seconds becomes 600 ticks.
        player.addEffect(new MobEffectInstance(cooldown, HenshinConfig.getPenaltyCooldownSeconds() * 20));
        int power = HenshinConfig.getExplosionPower();
        if (power > 0) {
            // 以玩家为爆炸源：不伤玩家自己，不破坏方块
            player.level().explode(player, player.getX(), player.getY(), player.getZ(), power, Level.ExplosionInteraction.NONE);
        }
        int knockback = HenshinConfig.getKnockbackStrength();
        if (knockback > 0) {
            Entity attacker = event.getSource().getEntity();
            // Pushes away from the attacker, or backward from the look direction when the damage
            // has no source entity.
            Vec3 away = attacker != null ? player.position().subtract(attacker.position()) : player.getLookAngle().reverse();
            // Flattens the push to horizontal, normalizes it, scales it by the strength and adds
            // 0.4 upward; a strength of 2 gives a horizontal push of length 2.
            player.push(new Vec3(away.x, 0, away.z).normalize().scale(knockback).add(0, 0.4, 0));
            player.hurtMarked = true;
        }
        Component msg = HenshinService.undoHenshin(player);
        if (msg != null) player.sendSystemMessage(msg);
        player.setHealth(HenshinConfig.getPenaltyResetHealth());
        // The lock end is an absolute game time; game time 1000 with a 5 second lock gives 1100.
        EQUIP_LOCK_END.put(player.getUUID(), player.level().getGameTime() + HenshinConfig.getPenaltyEquipLockSeconds() * 20L);
        maybePlayLine(player, HenshinConfig.isPenaltyLinesEnabled(), HenshinConfig.getPenaltyLineChance(), "penalty");
        GenericHenshinMod.LOGGER.info("Penalty: {} forced out of henshin", player.getName().getString());
    }

    /** 吃瘪后的禁止穿甲期内 → true（变身被拒绝）。 */
    public static boolean isEquipLocked(ServerPlayer player) {
        Long end = EQUIP_LOCK_END.get(player.getUUID());
        // No entry, or a game time that has reached the stored end, means unlocked; entries are
        // not removed when they expire.
        return end != null && player.level().getGameTime() < end;
    }

    /** 禁止穿甲按存档的游戏时间计，换存档时清掉。 */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        EQUIP_LOCK_END.clear();
        PENDING_LINES.clear();
    }

    /** 服务器 tick 内重发到期的台词。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (PendingLine pending : PENDING_LINES) {
            // Due ticks use the server tick count, the same clock maybePlayLine reads when it
            // queues a line.
            if (event.getServer().getTickCount() < pending.dueTick()) continue;
            // The entry is removed even when the player has since left, so each line is resent at
            // most once.
            PENDING_LINES.remove(pending);
            if (!pending.player().isRemoved()) pending.player().displayClientMessage(pending.line(), true);
        }
    }

    /** 变身完成时按开关与概率播一句变身台词。 */
    public static void maybePlayTransformLine(ServerPlayer player) {
        maybePlayLine(player, HenshinConfig.isTransformLinesEnabled(), HenshinConfig.getTransformLineChance(), "transform");
    }

    private static void maybePlayLine(ServerPlayer player, boolean enabled, int chance, String kind) {
        // chance is a percent: nextInt(100) gives 0 to 99, so a chance of 30 plays for 30 of the
        // 100 values and a chance of 0 never plays.
        if (!enabled || RANDOM.nextInt(100) >= chance) return;
        Component line = Component.translatable("line.generic_henshin." + kind + "." + (1 + RANDOM.nextInt(LINE_COUNT)));
        player.displayClientMessage(line, true);
        // action bar 原版约 3 秒，redelay 后重发一次，合计约 5 秒
        PENDING_LINES.add(new PendingLine(player, line, player.server.getTickCount() + HenshinConfig.getLineDisplayRedelayTicks()));
    }
}
