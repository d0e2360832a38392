/*
 * Drives automatic punches and kicks for KRC rider mobs on the server. Each tick, onEntityTick
 * looks up the mob's SkillState by UUID. It either fires a skill whose windup has ended or, on
 * check ticks, picks a kick or a punch from range, target health and cooldowns, then starts a
 * windup that is announced to clients. fire launches the mob and asks KRC to perform the skill.
 * onIncomingDamage uses the same state to cancel fall damage, and the state is discarded when the
 * mob dies or leaves the level.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 怪物骑士自动放拳/踢：前摇（广播 MobSkillAnimationPacket）→ 朝目标跃起 → KRC 执行
 * rider_kick / rider_punch；技能冷却、内部冷却、摔落保护。
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class MobSkillService {

    private MobSkillService() {}

    private static final String KICK = "rider_kick";
    private static final String PUNCH = "rider_punch";

    private static final Map<UUID, SkillState> STATES = new ConcurrentHashMap<>();

    /** KRC 骑士 mob 类名（{@code <Rider>Entity}，如 FaizEntity），与 MobChampionsLink 共用骑士名单。 */
    public static boolean isRiderMobClassName(String simpleName) {
        if (simpleName == null || !simpleName.endsWith("Entity")) return false;
        // For ZiOEntity the stem is zio, which matches zi_o once its underscore is removed.
        String rider = simpleName.substring(0, simpleName.length() - "Entity".length()).toLowerCase();
        return MobChampionsLink.RIDER_MOB_NAMES.stream().anyMatch(n -> n.replace("_", "").equals(rider));
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        try {
            if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
            if (!mob.isAlive() || !isRiderMobClassName(mob.getClass().getSimpleName())) return;
            SkillState s = STATES.computeIfAbsent(mob.getUUID(), k -> new SkillState());
            int now = mob.tickCount;
            LivingEntity target = mob.getTarget();
            // A skill in windup still fires even if mob skills were turned off in the meantime,
            // and no new skill is chosen until it does.
            if (s.pending != null) {
                if (now >= s.fireAt) fire(mob, target, s, now);
                return;
            }
            // Checks run only on ticks divisible by the interval; with an interval of 10 that
            // means ticks 0, 10, 20 and so on.
            if (!HenshinConfig.isMobSkillsEnabled() || now % HenshinConfig.getMobSkillCheckInterval() != 0) return;
            if (target == null || !target.isAlive() || now < s.anyReadyAt) return;
            double dist = mob.distanceTo(target);
            // A kick takes priority when the target is in kick range, the kick is off cooldown and
            // the target is low: with max health 20 and threshold 0.3, it needs health of 6 or
            // less.
            if (dist <= HenshinConfig.getMobSkillKickRange() && now >= s.kickReadyAt
                    && target.getHealth() <= target.getMaxHealth() * HenshinConfig.getMobSkillKickThreshold()) {
                s.pending = KICK;
                s.fireAt = now + HenshinConfig.getMobSkillWindupTicks();
            } else if (dist <= HenshinConfig.getMobSkillPunchRange() && now >= s.punchReadyAt) {
                s.pending = PUNCH;
                s.fireAt = now + HenshinConfig.getMobSkillPunchWindupTicks();
            } else {
                return;
            }
            // Every player in the mob's dimension gets the animation packet with the mob's entity
            // id and the skill name.
            PacketDistributor.sendToPlayersInDimension(level, new MobSkillAnimationPacket(mob.getId(), s.pending));
        } catch (Throwable ignored) {}
    }

    /** 前摇结束：朝目标跃起，KRC 执行技能，记冷却与摔落保护。目标已失 → 作罢。 */
    private static void fire(Mob mob, LivingEntity target, SkillState s, int now) {
        String skill = s.pending;
        // Pending is cleared first, so the windup ends even when the target is gone and nothing
        // fires.
        s.pending = null;
        if (target == null || !target.isAlive()) return;
        boolean kick = KICK.equals(skill);
        double override = HenshinConfig.getMobSkillKickJumpOverride();
        // A positive kick override replaces the configured kick height, and zero or less falls
        // back to it; punches ignore the override.
        double jump = !kick ? HenshinConfig.getMobSkillPunchJumpHeight()
                : override > 0 ? override : HenshinConfig.getMobSkillKickJumpHeight();
        double forward = kick ? HenshinConfig.getMobSkillKickForward() : HenshinConfig.getMobSkillPunchForward();
        // Zeroing y before normalizing gives a horizontal unit vector toward the target, which
        // forward then scales.
        Vec3 dir = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
        mob.lookAt(target, 360f, 360f);
        mob.setDeltaMovement(dir.x * forward, jump, dir.z * forward);
        mob.hurtMarked = true;
        KrcCompat.triggerAbility(mob, skill);
        // Cooldowns are set whether or not KRC accepted the skill.
        if (kick) s.kickReadyAt = now + HenshinConfig.getMobSkillCooldownTicks();
        else s.punchReadyAt = now + HenshinConfig.getMobSkillCooldownTicks();
        s.anyReadyAt = now + HenshinConfig.getMobSkillInternalCooldownTicks();
        s.fallSafeUntil = now + HenshinConfig.getMobSkillFallProtectionTicks();
    }

    /** 摔落保护期内取消怪物骑士的摔落伤害。 */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        SkillState s = STATES.get(event.getEntity().getUUID());
        // Only fall damage is cancelled, and only while the entity's tick count is below
        // fallSafeUntil.
        if (s != null && event.getSource().is(DamageTypeTags.IS_FALL) && event.getEntity().tickCount < s.fallSafeUntil) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        drop(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        drop(event.getEntity().getUUID());
    }

    /**
     * Also clears the mob's entry in MobCombatAnimationService, so a mob that changes dimension or
     * unloads later starts from fresh state.
     */
    private static void drop(UUID id) {
        STATES.remove(id);
        MobCombatAnimationService.clear(id);
    }

    private static final class SkillState {
        /** 前摇中的技能（KICK / PUNCH），无 → null。 */
        String pending;
        int fireAt;
        int kickReadyAt;
        int punchReadyAt;
        int anyReadyAt;
        int fallSafeUntil;
    }
}
