/*
 * Runs a timed rider kick for a transformed player, choosing one of several kick profiles from the
 * worn belt's rider name and, for Decade, its current form. tryKick checks the player, spends
 * ability energy, sets the cooldown, broadcasts the animation and stores a KickState in a map
 * shared by all players. tick then advances that state by ticks elapsed since launch through
 * windup, jump and dash phases. During the dash, tickKick hits nearby living entities through
 * kickHit, and endKick stops the animation, refunds part of the energy and removes the state. A
 * Faiz kick keeps its state after the dash while its hit symbols are still shown.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.FaizKickParticles;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 帝骑·战士技 — 飞踢 / 冲刺版。
 *
 * 飞踢时序：
 * - 吟唱期（前 prepTicks）：吟唱音效 + 水平禁锁。
 * - 跳起期（jumpTicks）：向上弹起 + 冲刺向前。
 * - 加速飞踢（kickStartTicks~）：朝向速度冲刺 + 爆炸粒子 + 碰撞造成伤害。
 * - 落地或超时：停止动画并返还部分能量。
 */
public final class DecadeKickController {

    private DecadeKickController() {}

    /**
     * Taken from the ability meter when a kick starts, except for creative players. With the
     * ENERGY_REFUND added at the end, the net cost is 50: a meter of 200 drops to 50 at launch and
     * returns to 150 when the kick ends.
     */
    public static final int ENERGY_COST = 150;
    private static final int ENERGY_REFUND = 100;
    /**
     * Written as the ability cooldown at launch; tryKick refuses a new kick while that cooldown is
     * above zero.
     */
    private static final int COOLDOWN_TICKS = 100;

    // 飞踢冲刺速度与判定范围
    private static final double DASH_FORWARD = 1.6;
    /**
     * Constant downward velocity during the dash, so the player sinks each tick until touching the
     * ground lets tickKick end the kick early.
     */
    private static final double DASH_DOWN = -0.5;
    /**
     * Added to every side of the player's bounding box to find targets, so the search box is 5
     * blocks wider than the player on each axis.
     */
    private static final double AOE_RADIUS = 2.5;

    /**
     * Timing profile for each kick, with every tick value counted from the tick tryKick stored the
     * state. A lightningTick of zero or below disables the lightning. A null sound or a false
     * playSound silences the chant. smallJump swaps the dash for one hop at launch, and singleHit
     * limits hits to the first kick tick.
     */
    private enum KickType {
        /**
         * Arguments follow the constructor order. For DECADE the windup covers ticks 0–42 and the
         * upward launch ticks 43–52. Ticks 53–57 only coast on momentum, and the dash starts at
         * tick 58 and runs for at most 45 ticks, ending by tick 103.
         */
        DECADE("decadeziofinal", FINAL_ATTACKRIDE_DECADE, -1, 0, 43, 10, 58, 45, true, false, false),
        AGITO("agito_rider_kick", AGITO_ATTACKRIDE, -1, 0, 43, 10, 58, 45, true, false, false),
        /**
         * Same timing as AGITO but with no chant; it is chosen for a dedicated Agito belt, while
         * AGITO serves Decade's Agito form.
         */
        AGITO_SILENT("agito_rider_kick", null, -1, 0, 43, 10, 58, 45, false, false, false),
        /**
         * The only profile with lightning: one visual-only bolt at tick 20, inside the 30-tick
         * windup.
         */
        BLADE("blade_kick", BLADE_ATTACKRIDE, 20, 0, 30, 5, 40, 26, true, false, false),
        /**
         * The chant plays at tick 5 instead of at launch, and hits are recorded for symbol
         * particles instead of causing explosions.
         */
        FAIZ("faiz_crimson_smash", FAIZ_EXCEED_CHARGE, -1, 5, 20, 5, 40, 45, true, false, false),
        /**
         * With jumpTicks of 0 and kickStartTicks equal to prepTicks, the windup leads straight
         * into the kick at tick 20. Because smallJump skips the dash and its landing check, only
         * the 40-tick duration ends this kick.
         */
        AMAZONS("amazons_daqieduan", DAQIEDUAN, -1, 0, 20, 0, 20, 40, true, true, false);

        final String animName;
        final ResourceLocation sound;
        final boolean playSound;
        final int soundTick;
        final int lightningTick;
        final int prepTicks;
        final int jumpTicks;
        final int kickStartTicks;
        final int kickDurationTicks;
        final boolean smallJump;
        final boolean singleHit;

        /**
         * The parameter order differs from the field order: lightningTick and soundTick come
         * before the phase ticks, and playSound comes after them.
         */
        KickType(String animName,
                 ResourceLocation sound,
                 int lightningTick,
                 int soundTick,
                 int prepTicks,
                 int jumpTicks,
                 int kickStartTicks,
                 int kickDurationTicks,
                 boolean playSound,
                 boolean smallJump,
                 boolean singleHit) {
            this.animName = animName;
            this.sound = sound;
            this.playSound = playSound;
            this.soundTick = soundTick;
            this.lightningTick = lightningTick;
            this.prepTicks = prepTicks;
            this.jumpTicks = jumpTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickDurationTicks = kickDurationTicks;
            this.smallJump = smallJump;
            this.singleHit = singleHit;
        }
    }

    private static final ResourceLocation FINAL_ATTACKRIDE_DECADE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_attackride_decade");
    private static final ResourceLocation AGITO_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_zuizhong");
    private static final ResourceLocation BLADE_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_kick");
    private static final ResourceLocation FAIZ_EXCEED_CHARGE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge");
    // 甲斗引擎飞踢音效
    private static final ResourceLocation KABUTO_KICK_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_rider_kick");
    private static final ResourceLocation DAQIEDUAN =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "daqieduan");
    private static final ResourceLocation AMAZONS_KICK_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazingummy_kick");

    /**
     * Holds one kick state per player UUID. An entry means a kick is in progress; it is removed on
     * death, at the end of the kick, by clear, or for Faiz once its symbols expire.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /** 返回 true 表示已启动骑士踢（或骑士踢已在进行中）。 */
    public static boolean tryKick(ServerPlayer player) {
        try {
            // Every guard below returns false to report that no kick started. The exception is the
            // already-active case, which returns true.
            if (!KrcCompat.ensureInit()) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null) return false;
            String nameLc = riderName.toLowerCase();

            if (!KrcCompat.isTransformed(player)) return false;
            // Checked before the cooldown, because a running kick has just set a 100-tick
            // cooldown. A repeat press during the kick therefore reports true instead of failing
            // the cooldown check.
            if (ACTIVE.containsKey(player.getUUID())) return true;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            // 水中不能发动飞踢
            if (player.isInWater()) return false;

            // The form id only matters for Decade belts. An empty id, which currentFormId returns
            // when no form is known, selects the plain Decade kick.
            String formId = currentFormId(player, belt);
            String formLc = formId.toLowerCase();

            KickType type;
            // Belt-name checks run in this order, so a name containing both "agito" and "decade"
            // takes the Agito branch.
            if (nameLc.contains("agito")) {
                // 亚极陀专属腰带
                type = KickType.AGITO_SILENT;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 亚极陀腰带 → 亚极陀骑士踢（无绝杀音） formId={}", player.getName().getString(), formLc);
            } else if (nameLc.contains("blade")) {
                // 剑专属腰带
                type = KickType.BLADE;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 剑腰带 → 剑骑士踢 formId={}", player.getName().getString(), formLc);
            } else if (nameLc.contains("faiz")) {
                // 555专属腰带
                type = KickType.FAIZ;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 555腰带 → 555骑士踢 formId={}", player.getName().getString(), formLc);
            } else if (nameLc.contains("kabuto")) {
                // 甲斗引擎：播甲斗踢音 + 走通用踢
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND),
                        SoundSource.PLAYERS, 1.0f, 1.0f);
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 甲斗腰带 → 播甲斗踢音 + 通用踢 formId={}", player.getName().getString(), formLc);
                // Returns false right after the sound, before any energy is spent or a cooldown is
                // set, so the kick is reported as not started here.
                return false;
            } else if (nameLc.contains("amazons") || isAmazonsBelt(belt)) {
                type = KickType.AMAZONS;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} Amazons驱动器 → 大切断 formId={}", player.getName().getString(), formLc);
            } else if (nameLc.contains("decade")) {
                if (formLc.contains("agito")) {
                    type = KickType.AGITO;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-亚极陀形态 → 亚极陀骑士踢 formId={}", player.getName().getString(), formLc);
                } else if (formLc.contains("blade")) {
                    type = KickType.BLADE;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-剑形态 → 剑骑士踢 formId={}", player.getName().getString(), formLc);
                } else if (formLc.contains("faiz")) {
                    type = KickType.FAIZ;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-555形态 → 555骑士踢 formId={}", player.getName().getString(), formLc);
                } else if (formLc.contains("kabuto")) {
                    // 帝骑-甲斗形态：播音 + 交回通用踢
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND),
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-甲斗形态 → 播甲斗踢音 + 通用踢 formId={}", player.getName().getString(), formLc);
                    return false;
                } else if (formLc.contains("decade") || formLc.isEmpty()) {
                    type = KickType.DECADE;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑本体 → 帝骑骑士踢 formId={}", player.getName().getString(), formLc);
                } else {
                    // 帝骑其他形态无专属踢，交回通用技能链
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑形态无专属踢，交回通用技能 formId={}", player.getName().getString(), formLc);
                    return false;
                }
            } else {
                // 其他腰带交回原技能处理
                return false;
            }

            // Energy/cooldown check
            double meter = KrcCompat.getAbilityMeter(player);
            // Creative players neither need nor spend energy, but the cooldown below is still set.
            boolean consume = !player.isCreative();
            if (consume && meter < ENERGY_COST) return false;

            // Energy and cooldown are applied before the animation and state exist; a meter of 180
            // becomes 30.
            if (consume) setAbilityMeter(player, meter - ENERGY_COST);
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
            // 广播技能动画 packet
            sendAnimation(player, type.animName);

            // soundTick=0 的吟唱音效在启动时立即播放
            if (type.playSound && type.sound != null && type.soundTick == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound),
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            if (type.smallJump) {
                // A fixed upward velocity of 0.42 with horizontal motion zeroed. hurtMarked makes
                // the server push the new velocity to the client, which otherwise controls player
                // movement.
                player.setDeltaMovement(0.0, 0.42, 0.0);
                player.hurtMarked = true;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.HORSE_JUMP,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // Stores the launch tick; tick derives every phase from player.tickCount minus this
            // value.
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}", player.getName().getString(), type.animName, meter);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("DecadeKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    /** 每 tick 调用，推进骑士踢各阶段。 */
    public static void tick(Player rawPlayer) {
        // Only server players have kicks; calls for any other player return at once.
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        KickState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player's kick is dropped without the refund or the stop-animation packet.
        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            return;
        }

        int elapsed = player.tickCount - state.startTick;
        KickType type = state.type;

        // Faiz 持续显示∅
        if (type == KickType.FAIZ && state.hitDir != null) {
            int duration = HenshinConfig.getFaizSymbolDurationTicks();
            if (player.tickCount - state.hitTick < duration) {
                if (player.level() instanceof ServerLevel serverLevel) {
                    // 每 tick 为存活目标生成命中符号粒子
                    state.hitTargets.removeIf(e -> !e.isAlive());
                    for (LivingEntity target : state.hitTargets) {
                        FaizKickParticles.spawnHitSymbol(serverLevel, target, state.hitDir);
                    }
                }
            } else {
                // 超时，清空命中数据
                state.hitTargets.clear();
                state.hitDir = null;
            }
        }

        // 踢动画已完成，符号消失后清理
        if (state.finished && (state.hitDir == null || state.hitTargets.isEmpty()
                || player.tickCount - state.hitTick >= HenshinConfig.getFaizSymbolDurationTicks())) {
            ACTIVE.remove(uuid);
            return;
        }

        // soundTick>0：延迟到指定 tick 播放音效
        if (type.playSound && type.sound != null && type.soundTick > 0
                && elapsed >= type.soundTick && !state.soundPlayed) {
            state.soundPlayed = true;
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(type.sound),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        }

        // 亚马逊 20 tick 后播放踢音
        if (type == KickType.AMAZONS && elapsed >= 20 && !state.kickSoundPlayed) {
            // Without this flag the sound would repeat every tick from elapsed 20 onward.
            state.kickSoundPlayed = true;
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(AMAZONS_KICK_SOUND),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        }

        if (type.lightningTick > 0 && elapsed >= type.lightningTick && !state.lightningSpawned) {
            // The flag limits this to one bolt at the player's block. setVisualOnly makes it a
            // visual effect that sets no fire and deals no damage.
            state.lightningSpawned = true;
            if (player.level() instanceof ServerLevel serverLevel) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
                if (bolt != null) {
                    bolt.moveTo(Vec3.atBottomCenterOf(BlockPos.containing(
                            player.getX(), player.getY(), player.getZ())));
                    bolt.setVisualOnly(true);
                    serverLevel.addFreshEntity(bolt);
                }
            }
        }

        // Prep phase (charging windup) — lock horizontal movement
        if (elapsed < type.prepTicks) {
            // Vertical velocity is kept so gravity still acts, and the return skips the later
            // phases for this tick.
            player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
            player.hurtMarked = true;
            return;
        }

        // Jump phase — launch upward + forward
        if (elapsed >= type.prepTicks && elapsed < type.prepTicks + type.jumpTicks) {
            Vec3 look = player.getLookAngle();
            // Velocity is overwritten on every tick of the jump window, giving a steady rise of
            // 0.7 plus 0.6 times the look direction horizontally.
            player.setDeltaMovement(look.x * 0.6, 0.7, look.z * 0.6);
            player.hurtMarked = true;
            return;
        }

        // Kick phase — dash forward + AOE
        if (elapsed >= type.kickStartTicks && !state.finished) {
            // kickTick is 0 at kickStartTicks; a singleHit profile runs tickKick only on that
            // tick.
            state.kickTick = elapsed - type.kickStartTicks;
            if (state.kickTick == 0 || !type.singleHit) {
                tickKick(player, state);
            }

            // tickKick may already have called endKick on landing. Comparing the map entry with
            // this state prevents a second endKick and a second refund.
            if (state.kickTick >= type.kickDurationTicks && !state.finished && ACTIVE.get(uuid) == state) {
                endKick(player);
            }
        }
    }

    /**
     * Runs one dash tick. It hits every living, non-creative entity near the player, then, unless
     * smallJump is set, sets the dash velocity and ends the kick on landing.
     */
    private static void tickKick(ServerPlayer player, KickState state) {
        // AOE 爆炸
        if (player.level() instanceof ServerLevel serverLevel) {
            Vec3 look = player.getLookAngle();
            // A target stays in range for as long as it is near the player, so kicks without
            // singleHit hit it again on each dash tick.
            AABB dashBox = player.getBoundingBox().inflate(AOE_RADIUS);
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(
                    LivingEntity.class, dashBox,
                    e -> e != player && e.isAlive()
                            && !(e instanceof Player ep && ep.isCreative())
            );
            for (LivingEntity target : targets) {
                if (state.type == KickType.FAIZ) {
                    // 555骑士踢：不创建实际爆炸，仅播放音效 + 记录命中，生成∅粒子
                    serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE,
                            SoundSource.NEUTRAL, 1.0f, 1.0f);
                    // The sound plays on every hit tick, but each target is listed only once.
                    // hitDir and hitTick come from the first Faiz hit and are not updated after
                    // that.
                    if (!state.hitTargets.contains(target)) {
                        state.hitTargets.add(target);
                        if (state.hitDir == null) {
                            state.hitDir = player.getLookAngle().normalize();
                            state.hitTick = player.tickCount;
                        }
                    }
                } else {
                    // A zero-power explosion with no block interaction, breaking no blocks; the
                    // particles and sound below give the visible blast.
                    serverLevel.explode(null, target.getX(), target.getY(), target.getZ(), 0.0f,
                            Level.ExplosionInteraction.NONE);
                    serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                            target.getX(), target.getY(), target.getZ(),
                            30, 0.2, 0.3, 0.2, 1.0);
                    serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE,
                            SoundSource.NEUTRAL, 1.0f, 1.0f);
                }
                // 保留原始击退位移（非速度替换）
                kickHit(player, target);
            }
        }

        // 小跳飞踢不产生水平冲刺
        if (state.type.smallJump) return;

        // 水平冲刺
        Vec3 look = player.getLookAngle();
        // Looking level along +X gives a velocity of (1.6, -0.5, 0). Looking down shortens the
        // horizontal part of the look vector and so slows the dash.
        player.setDeltaMovement(look.x * DASH_FORWARD, DASH_DOWN, look.z * DASH_FORWARD);
        player.hurtMarked = true;

        // 落地结束
        if (player.onGround() && state.kickTick > 0) {
            endKick(player);
        }
    }

    /**
     * Reached on landing or once kickDurationTicks have passed in the kick phase.
     */
    private static void endKick(ServerPlayer player) {
        // Stop prolonged animation
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new StopPlayerAnimationPacket(player.getId())
            );
        }

        // Refund partial energy
        double current = KrcCompat.getAbilityMeter(player);
        // The refund is added to the meter's current value, whether or not energy was spent at
        // launch.
        setAbilityMeter(player, current + ENERGY_REFUND);
        KickState state = ACTIVE.get(player.getUUID());
        // A Faiz kick whose symbols are still within their duration is only marked finished. tick
        // then removes it when they expire, without a second refund.
        if (state != null && state.type == KickType.FAIZ && state.hitDir != null && !state.hitTargets.isEmpty()) {
            int duration = HenshinConfig.getFaizSymbolDurationTicks();
            if (player.tickCount - state.hitTick < duration) {
                state.finished = true;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢结束，∅符号持续中，延迟移除KickState", player.getName().getString());
                return;
            }
        }
        ACTIVE.remove(player.getUUID());
        GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢结束 refunded={} meter={}",
                player.getName().getString(), ENERGY_REFUND, current + ENERGY_REFUND);
    }

    /**
     * Damage is 5, plus the fall distance, plus amplifier+1 for the punch effect, plus 3 per
     * Strength level. Falling 4 blocks with Strength II (amplifier 1) gives 5 + 4 + 6 = 15.
     */
    private static void kickHit(ServerPlayer player, LivingEntity target) {
        float baseDamage = 5.0f;
        float fallDamage = player.fallDistance;
        // The reset means only the first target hit in a tick gets the fall bonus; later hits add
        // only the distance fallen since.
        player.resetFallDistance();
        // push adds to the target's current velocity instead of replacing it; the added part is
        // the look direction scaled by 1.5.
        target.push(player.getLookAngle().scale(1.5d));
        player.hurtMarked = true;

        float dmg = baseDamage + fallDamage;
        if (player.hasEffect(EffectCore.PUNCH)) {
            dmg += player.getEffect(EffectCore.PUNCH).getAmplifier() + 1;
        }
        if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
            dmg += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }
        // The rider kick damage type is looked up on every hit; getOrThrow throws if it is not
        // registered.
        Holder<DamageType> type = player.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RiderDamageTypes.RIDER_KICK);
        DamageSource source = new DamageSource(type, player, player, player.position());
        target.hurt(source, dmg);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.5D,
                    player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Checked after damage is dealt. A target with 20 max health that drops below about 6.67
        // gets the explode effect for 40 ticks at amplifier 3.
        if (target.getHealth() < target.getMaxHealth() / 3.0f) {
            target.addEffect(new MobEffectInstance(
                    EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    /** 其他 hook 可查询：是否在跳踢中。 */
    public static boolean isActive(UUID uuid) {
        // Also returns true while a finished Faiz kick's symbols linger after the dash.
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Drops the state without a refund or a stop-animation packet.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /** skip base belt forms; first available = current rider form. */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int i = 0; i < 6; i++) {
            try {
                String slot = KrcCompat.getFormItemId(belt, i);
                if (slot == null || slot.isEmpty()) continue;
                if (baseForms.contains(slot)) continue;
                return slot;
            } catch (Throwable ignored) {}
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        String saved = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        return baseForms.isEmpty() ? "" : baseForms.get(0);
    }

    private static void setAbilityMeter(LivingEntity living, double value) {
        // Writes the attribute's base value, and does nothing if the entity lacks the
        // ability-meter attribute.
        var inst = living.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (inst != null) inst.setBaseValue(value);
    }

    /** 向同维度玩家广播技能动画 packet。 */
    private static void sendAnimation(ServerPlayer player, String animName) {
        // The packet goes to every player in the user's dimension, the user included.
        if (!(player.level() instanceof ServerLevel sl)) return;
        PacketDistributor.sendToPlayersInDimension(
            sl,
            new PlayerAnimationPacket(player.getId(), animName)
        );
    }

    /** 检查是否为 Amazons 驱动器（通过物品注册表 ID）。 */
    private static boolean isAmazonsBelt(ItemStack beltStack) {
        if (beltStack == null || beltStack.isEmpty()) return false;
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(beltStack.getItem());
            // Matches items in the kamenridercraft namespace whose path begins with
            // amazons_driver_; a failed lookup counts as no match.
            return id != null && "kamenridercraft".equals(id.getNamespace())
                    && id.getPath().startsWith("amazons_driver_");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Progress of one kick, created by tryKick and changed by tick, tickKick and endKick. The
     * boolean flags make one-time events fire only once.
     */
    private static final class KickState {
        final int startTick;
        final KickType type;
        /**
         * Set only for a Faiz kick whose symbols outlast the dash; it stops further kick-phase
         * ticks.
         */
        boolean finished;
        /**
         * Ticks since kickStartTicks, refreshed on each kick-phase tick.
         */
        int kickTick;
        boolean lightningSpawned;
        boolean soundPlayed;
        boolean kickSoundPlayed;
        /** ∅符号：记录所有受击目标。 */
        List<LivingEntity> hitTargets = new ArrayList<>();
        /** 冲击方向。 */
        Vec3 hitDir;
        /** 第一次命中tick。 */
        int hitTick;

        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type = type;
        }
    }
}
