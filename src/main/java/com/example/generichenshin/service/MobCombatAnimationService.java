/*
 * Plays a combat animation and hit effects when certain mobs deal non-projectile damage on the
 * server. A mob qualifies if MobSkillService accepts its class simple name, if all four armor
 * slots hold items from the "kamenridercraft" namespace, or if its saved NBT has an owner key.
 * Per-mob timestamps in LAST_ANIM_TIME throttle the animations. One shared index cycles through
 * four animation names across all mobs. Any exception in the handler is swallowed, so a failure
 * just skips the effect.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "generic_henshin")
public final class MobCombatAnimationService {

    private MobCombatAnimationService() {}

    // ===================== 設定 =====================
    private static final int ANIM_COOLDOWN_TICKS = 12; // 12tick = 0.6秒（小さくするほど速い）
    // =================================================

    private static final Map<UUID, Long> LAST_ANIM_TIME = new ConcurrentHashMap<>();

    // 再生するアニメーションリスト
    private static final String[] COMBAT_ANIMS = {
        "kuuga_attack1",
        "kuuga_attack2",
        "kuuga_attack3",
        "kuuga_attack7"
    };

    /**
     * Shared by all mobs, so each mob's sequence interleaves with the others rather than starting
     * at attack1.
     */
    private static int animIndex = 0;

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre evt) {
        try {
            // 攻撃者を抽出
            LivingEntity attacker = null;
            DamageSource src = evt.getSource();
            if (src != null) {
                // The causing entity is used, so a mob's arrow would name the mob here; the
                // projectile check below filters that case out.
                if (src.getEntity() instanceof LivingEntity le) attacker = le;
            }
            if (attacker == null) return;

            // 飛び道具は除外
            if (src.getDirectEntity() instanceof Projectile) return;
            // クライアント側では何もしない
            if (attacker.level().isClientSide) return;

            // 対象はMobのみ
            if (!(attacker instanceof Mob)) return;

            // Rider Mob 本体判定
            boolean isRiderMob = MobSkillService.isRiderMobClassName(attacker.getClass().getSimpleName());

            // フルアーマー判定
            boolean fullKrcArmor = isWearingFullKrcArmor(attacker);

            // NBTで「プレイヤー側Mob」とわかる情報があるなら追加判定（でも無くても続行）
            boolean isOwnedMob = isPlayerSummoned(attacker);

            // 3つ全部NGなら対象外
            if (!(isRiderMob || fullKrcArmor || isOwnedMob)) return;

            // Calls above run before this point on every qualifying hit, including the full NBT
            // save in isPlayerSummoned.
            long now = attacker.tickCount;
            UUID id = attacker.getUUID();

            Long last = LAST_ANIM_TIME.get(id);
            // Example: with last = 100, a hit at tick 105 is skipped and one at tick 112 plays.
            if (last != null && now < last + ANIM_COOLDOWN_TICKS) return;

            // The timestamp and index advance before the ServerLevel check, so a failed check
            // still uses up the cooldown.
            LAST_ANIM_TIME.put(id, now);

            String animName = COMBAT_ANIMS[animIndex % COMBAT_ANIMS.length];
            animIndex++;

            if (!(attacker.level() instanceof ServerLevel level)) return;

            PacketDistributor.sendToPlayersInDimension(
                level,
                new MobSkillAnimationPacket(attacker.getId(), animName)
            );

            // 被ダメ側にヒットFX
            LivingEntity victim = evt.getEntity();
            if (victim != null) {
                // Effects sit one block above the victim's feet and use the HOSTILE sound
                // category.
                Vec3 hit = victim.position().add(0, 1.0, 0);
                level.sendParticles(ParticleTypes.EXPLOSION, hit.x, hit.y, hit.z, 1, 0, 0, 0, 0);
                level.playSound(null, hit.x, hit.y, hit.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.3F, 1.1F);
            }

        } catch (Throwable ignored) {}
    }

    // ===================== フルアーマー判定 =====================
    /**
     * ヘルメット/チェストプレート/レギンス/ブーツが「kamenridercraft」の場合にtrue
     * Mob用（手持ち判定はしない）
     */
    private static boolean isWearingFullKrcArmor(LivingEntity mob) {
        try {
            EquipmentSlot[] slots = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
            };

            for (EquipmentSlot slot : slots) {
                ItemStack st = mob.getItemBySlot(slot);
                if (st.isEmpty()) return false;

                // A missing key is treated as not wearing full armor.
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(st.getItem());
                if (key == null) return false;

                // namespaceだけ見る
                if (!"kamenridercraft".equals(key.getNamespace())) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ===================== プレイヤー側Mob判定（NBTベース） =====================
    /**
     * NBT に OwnerUUID / Owner があれば、プレイヤー側のMobとみなす。
     */
    private static boolean isPlayerSummoned(LivingEntity mob) {
        try {
            CompoundTag tag = new CompoundTag();
            // Serializes the whole mob so the owner keys can be looked up by name.
            mob.saveWithoutId(tag); // NBTを書き出して確認

            // Owner系
            if (tag.contains("OwnerUUID")) return true;
            // A tag named Owner counts whatever its type or value.
            if (tag.contains("Owner")) return true;

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Drops the mob's cooldown entry; exceptions are ignored.
     */
    public static void clear(UUID id) {
        try { LAST_ANIM_TIME.remove(id); } catch (Throwable ignored) {}
    }
}
