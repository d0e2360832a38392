/*
 * Runs a rider-kick ability for a transformed player wearing a "zi_o" belt. tryKick checks the
 * belt, cooldown, water and energy, spends energy, sets the cooldown, broadcasts the kick
 * animation and stores a KickState keyed by UUID. tick has to be called every player tick, and it
 * moves through phases by elapsed ticks. First the player is held still, then launched upward,
 * then dashed along the look direction while nearby entities are hit each tick. Landing or an air
 * timeout starts a finish animation. endKick then stops the animation, refunds energy and drops
 * the state, and KickType supplies the timings for each form.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 时王骑士踢（必杀）技能控制器。
 *
 * <p>区分逻辑（按当前形态 id 选择 animName）：
 * <ul>
 *   <li>Zio Trinity → animName = "zio_trinity_rider_kick"</li>
 *   <li>其它 Zio → animName = "zio_rider_kick"</li>
 * </ul>
 *
 * <p>时间线：
 * <pre>
 *   t=0              触发 → 锁水平移动 + 广播 PlayerAnimationPacket
 *   t=prepTicks      准备动作结束 → 沿视角小幅前冲 + 上升速度 0.7
 *   t=kickStartTicks 空中冲刺；周围 2.5 格 AOE 爆炸 + 伤害
 *   落地/超时         播放收尾动画，20 tick 后结束并返还能量
 * </pre>
 */
public final class ZioKickController {

    /** 发动消耗的能量 */
    public static final int ENERGY_COST    = 150;
    /** 骑士踢结束时返还的能量 */
    private static final int ENERGY_REFUND = 100;
    /** 冷却 5 秒 */
    private static final int  COOLDOWN_TICKS    = 100;
    /** 空中冲刺水平方向速度倍率 */
    private static final double DASH_FORWARD = 1.6;
    /** 准备动作结束后的上升速度（不算重力） */
    private static final double JUMP_Y       = 0.7;
    /** AOE 半径（格） */
    private static final double AOE_RADIUS   = 2.5;
    /** 收尾动画时长（tick） */
    private static final int KICK_OVER_TICKS = 20;

    private ZioKickController() {}

    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /** 触发条件（任一不满足则失败）：Zio 腰带 / 已变身 / 不在冷却 / 能量足够 / 不在水里 */
    public static boolean tryKick(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit()) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null || !riderName.toLowerCase().contains("zi_o")) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            // This is checked before the cooldown, because tryKick itself sets the cooldown and a
            // repeated press during the kick would otherwise report failure.
            if (ACTIVE.containsKey(player.getUUID())) return true;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            if (player.isInWater()) return false;

            // The id is lowercased so that resolveKickType's "trinity" match ignores case.
            String formId = currentFormId(player, belt).toLowerCase();
            KickType type = resolveKickType(formId);
            GenericHenshinMod.LOGGER.info("ZioKickController: {} -> 时王骑士踢 anim={} formId={}",
                    player.getName().getString(), type.animName, formId);

            double meter = KrcCompat.getAbilityMeter(player);
            // Creative players skip both the energy check and the charge. For example, a meter of
            // 200 becomes 50, while a meter of 120 refuses the kick with nothing spent.
            if (!player.isCreative() && meter < ENERGY_COST) return false;
            if (!player.isCreative()) setAbilityMeter(player, meter - ENERGY_COST);
            // The cooldown is applied even in creative mode.
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            sendAnimation(player, type.animName);
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢启动 anim={} meter={}",
                    player.getName().getString(), type.animName, meter);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ZioKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    public static void tick(Player rawPlayer) {
        // Client-side player objects return at once, so all state changes happen on the server.
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        KickState s = ACTIVE.get(uuid);
        if (s == null) return;
        if (!player.isAlive()) {
            // Death drops the state without a stop-animation packet or an energy refund.
            ACTIVE.remove(uuid);
            return;
        }

        int elapsed = player.tickCount - s.startTick;
        KickType t = s.type;

        // 1) 已结束 → 清状态
        if (s.finished) {
            ACTIVE.remove(uuid);
            return;
        }

        // 2) 阶段 A：准备动画 — 锁水平移动（Y 速度不动）
        if (elapsed < t.prepTicks) {
            // With ZIO timings, ticks 0–34 hold still, 35–44 launch and 45 onward dash. With
            // Trinity timings, ticks 0–50 hold still, 51–60 launch and 61 onward dash.
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(0, v.y, 0);
            player.hurtMarked = true;
            return;
        }

        // 3) 阶段 B：起跳 — 沿视角方向小幅前冲 + 上升
        if (elapsed < t.kickStartTicks) {
            Vec3 look = player.getLookAngle();
            double dx = look.x * 0.6;
            double dz = look.z * 0.6;
            // Upward speed is set to 0.7 on every launch tick, which overrides gravity for the
            // whole phase. Horizontal speed is 0.6 times the look direction.
            player.setDeltaMovement(dx, JUMP_Y, dz);
            player.hurtMarked = true;
            return;
        }

        // 4) 阶段 C：空中冲刺 — 沿视角方向飞行
        int kickElapsed = elapsed - t.kickStartTicks;
        // 4a) 收尾前每 tick 对周围目标爆炸 + 伤害
        if (!s.kickOverPlayed) tickKick(player);

        // While airborne, horizontal speed is 1.6 times the look direction and vertical speed is
        // kept, so gravity brings the player down.
        if (!player.onGround()) {
            Vec3 look = player.getLookAngle();
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(look.x * DASH_FORWARD, v.y, look.z * DASH_FORWARD);
            player.hurtMarked = true;
        }

        // 5) 阶段 D：落地 → 播放收尾动画
        if (player.onGround() && !s.kickOverPlayed) {
            // The first ground contact after the dash begins starts the finish animation. From
            // then on tickKick no longer runs, so the area damage stops.
            s.kickOverPlayed = true;
            s.kickOverStartTick = player.tickCount;
            sendAnimation(player, t.kickOverAnimName);
        }
        // 5b) 阶段 D'：兜底 — 超过 kickAirMax 仍未落地也播放收尾动画
        if (kickElapsed >= t.kickAirMaxTicks && !s.kickOverPlayed) {
            // The air timeout falls at elapsed 100 for both forms: 45 + 55 for ZIO and 61 + 39 for
            // Trinity.
            s.kickOverPlayed = true;
            s.kickOverStartTick = player.tickCount;
            sendAnimation(player, t.kickOverAnimName);
        }
        // 5c) 收尾动画播满 20 tick → 停动画 + 退能
        if (s.kickOverPlayed && player.tickCount - s.kickOverStartTick >= KICK_OVER_TICKS) {
            // The kick ends 20 ticks after the finish animation starts, whichever path started it.
            endKick(player);
            return;
        }
        // 5d) 兜底：超时强制结束，避免永远锁定
        if (kickElapsed >= t.kickAirMaxTicks + KICK_OVER_TICKS + 10) {
            // The hard stop comes 85 ticks after the dash starts for ZIO and 69 ticks after for
            // Trinity (kickAirMaxTicks + 30).
            endKick(player);
            return;
        }
    }

    /** 对玩家周围 AOE 内的目标制造无破坏爆炸效果并造成骑士踢伤害。 */
    private static void tickKick(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // The player's box is grown by 2.5 blocks on every side. Targets are any living entity
        // except the kicker, dead entities and creative-mode players.
        AABB box = player.getBoundingBox().inflate(AOE_RADIUS);
        List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !(e instanceof Player pl && pl.isCreative()));
        for (LivingEntity e : targets) {
            double ex = e.getX(), ey = e.getY(), ez = e.getZ();
            // Zero power with ExplosionInteraction.NONE leaves blocks untouched; the particles and
            // sound below give the visible effect.
            sl.explode(null, ex, ey, ez, 0f, Level.ExplosionInteraction.NONE);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, ex, ey, ez, 30, 0.2, 0.3, 0.2, 1.0);
            sl.playSound(null, ex, ey, ez, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0F, 1.0F);
            // Runs for every target inside the box on every dash tick until the finish animation
            // starts.
            kickHit(player, e);
        }
    }

    private static void endKick(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
        double meter = KrcCompat.getAbilityMeter(player);
        // The refund is added to the current meter even for creative players, and no upper limit
        // is applied here.
        setAbilityMeter(player, meter + ENERGY_REFUND);
        ACTIVE.remove(player.getUUID());
        GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢结束 refunded={} meter={}",
                player.getName().getString(), ENERGY_REFUND, meter + ENERGY_REFUND);
    }

    // ---------- Runtime ----------

    private enum KickType {
        /**
         * The numbers are prepTicks, kickStartTicks and kickAirMaxTicks. The first two are counted
         * from the kick's start, and the air limit is counted from kickStartTicks.
         */
        ZIO("zio_rider_kick",         "zio_rider_kick_over",         35, 45, 55),
        ZIO_TRINITY("zio_trinity_rider_kick",  "zio_trinity_rider_kick_over",  51, 61, 39);

        final String animName;
        final String kickOverAnimName;
        final int prepTicks;
        final int kickStartTicks;
        final int kickAirMaxTicks;

        KickType(String animName, String kickOverAnimName, int prepTicks, int kickStartTicks, int kickAirMaxTicks) {
            this.animName = animName;
            this.kickOverAnimName = kickOverAnimName;
            this.prepTicks = prepTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickAirMaxTicks = kickAirMaxTicks;
        }
    }

    /**
     * Per-player progress of one kick. The two kickOver fields make the finish animation start
     * once and time the 20-tick ending.
     */
    private static final class KickState {
        final int startTick;
        final KickType type;
        boolean finished = false;
        boolean kickOverPlayed = false;
        /** 收尾动画开始 tick；用于 20 tick 自动结束判定。 */
        int kickOverStartTick = 0;

        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type      = type;
        }
    }

    /**
     * 骑士踢动画识别：
     * <ul>
     *   <li>形态 id 含 trinity：zio_trinity_rider_kick</li>
     *   <li>其它：zio_rider_kick</li>
     * </ul>
     */
    private static KickType resolveKickType(String formId) {
        if (formId.contains("trinity")) return KickType.ZIO_TRINITY;
        return KickType.ZIO;
    }

    private static void kickHit(ServerPlayer player, LivingEntity target) {
        // Damage is 5 plus the fall distance. Example: a fall of 3 (8), Punch amplifier 1 (+2) and
        // Strength amplifier 0 (+3) give 13. Fall distance is reset here, so later targets in the
        // same tick start from 5 plus any fall distance gained since.
        float dmg = 5f + player.fallDistance;
        player.resetFallDistance();
        // Knocks the target along the kicker's look direction, scaled by 1.5.
        target.push(player.getLookAngle().scale(1.5));
        player.hurtMarked = true;
        if (player.hasEffect(EffectCore.PUNCH)) {
            dmg += player.getEffect(EffectCore.PUNCH).getAmplifier() + 1;
        }
        if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
            dmg += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }
        Holder<DamageType> dt =
                player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(RiderDamageTypes.RIDER_KICK);
        // The kicker is both the direct and the causing entity, and the damage is placed at the
        // kicker's position.
        DamageSource src = new DamageSource(dt, player, player, player.position());
        target.hurt(src, dmg);
        Level lvl = player.level();
        if (lvl instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.5,
                    player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Checked after the hit. A target left below one third of its maximum health gets the
        // EXPLODE effect for 40 ticks at amplifier 3.
        if (target.getHealth() < target.getMaxHealth() / 3.0F) {
            target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    // ---------- Utilities ----------

    private static String currentFormId(ServerPlayer player, ItemStack stack) {
        String serial = KrcCompat.ensureBeltSerial(stack);
        String saved = HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        List<String> bases = KrcCompat.getBeltBaseFormIds(stack.getItem());
        return (bases != null && !bases.isEmpty()) ? bases.get(0) : "";
    }

    private static void setAbilityMeter(LivingEntity player, double newVal) {
        // Writes the attribute's base value. A player without the attribute is left unchanged.
        AttributeInstance a = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (a != null) a.setBaseValue(newVal);
    }

    private static void sendAnimation(ServerPlayer player, String animationName) {
        // A null or empty name sends nothing. Otherwise the packet goes to every player in the
        // kicker's dimension.
        if (animationName == null || animationName.isEmpty()) return;
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level,
                    new PlayerAnimationPacket(player.getId(), animationName));
        }
    }
}
