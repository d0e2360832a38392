/*
 * Runs a server-side unarmed combo for players who have something in all four armor slots and an
 * empty main hand. Swings come either from cancelled vanilla entity attacks (action 0) or from
 * client request packets that carry an action code. Each accepted swing picks an animation from
 * the player's ComboState stage, sets a cooldown, and sends the animation to every player in the
 * same dimension. It then schedules a delayed box hit that damages nearby entities. Combo state
 * sits in a concurrent map keyed by player UUID, and clear removes it.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.ClientMightyCombat;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MightyCombatPacket;
import com.example.generichenshin.network.PlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * マイティーフォーム用の素手コンボ実装。
 *
 * - 攻撃ごとにアニメーションパケットを同ディメンションのプレイヤーへ送信
 * - 左クリック連打でコンボが進む (1→2→3→7→1...)
 * - 段ごとにダメージ・ノックバック・クールタイムを変化
 * - ジャンプ攻撃(空中ヒット)で kuuga_attack5
 */
public final class MightyCombatService {

  private static final float DAMAGE_MULTIPLIER = 1.0F;
  private static final Random RANDOM = new Random();

  /**
   * inflate on the zero-size box at the hit center gives a cube 1.75 × 2 = 3.5 blocks wide on each
   * axis.
   */
  private static final double HIT_RANGE = 1.75; // ヒット判定範囲
  private static final double HIT_FORWARD = 0.5; // 前方へのオフセット
  /**
   * The check is strictly greater than, so a gap of exactly 60 ticks since the last accepted swing
   * still continues the combo.
   */
  private static final long COMBO_TIMEOUT_TICKS = 60; // 3秒でコンボリセット
  private static final int PUNCH_COOLDOWN = 8;
  private static final int HEAVY_COOLDOWN = 15;
  /**
   * Used for every later step of the non-left-click chain; HEAVY_COOLDOWN applies only to its
   * opening step.
   */
  private static final int HEAVY_COOLDOWN_CHAIN = 8;
  private static final int JUMP_COOLDOWN = 7;

  /**
   * Bounds are swapped if reversed, so a config with min above max still yields a value between
   * them; for example (3, 1) draws from [1, 3). nextDouble is below 1, so max itself is only
   * returned when min equals max.
   */
  private static final float randRange(double min, double max) {
    if (min > max) { double tmp = min; min = max; max = tmp; }
    return (float) (min + RANDOM.nextDouble() * (max - min));
  }
  /**
   * One entry per player UUID, created lazily in doCombo and removed only by clear.
   */
  private static final Map<UUID, ComboState> COMBOS = new ConcurrentHashMap<>();

  private static boolean initialized = false;

  /**
   * Flips after the first canCombat call, so the config flag is logged once rather than on every
   * swing.
   */
  private static volatile boolean debugLogged = false;

  /**
   * The server-wide tick counter is the clock for cooldowns and the combo timeout, so these stay
   * comparable when the player changes dimension.
   */
  private static long now(ServerPlayer player) { return player.server.getTickCount(); }

  private MightyCombatService() {}

  public static void init(IEventBus modBus) {
    // Guards against registering the listeners and payload handler a second time on repeated
    // calls.
    if (initialized) return;
    initialized = true;
    NeoForge.EVENT_BUS.register(MightyCombatService.class);
    modBus.addListener(MightyCombatService::registerPayloads);
    ZioTimeStopService.registerCooldownEffect(modBus);

    // クライアント側のハンドラはクライアント環境でのみ登録する
    if (FMLEnvironment.dist.isClient()) {
      NeoForge.EVENT_BUS.register(ClientMightyCombat.class);
      NeoForge.EVENT_BUS.register(PlayerAnimationClient.class);
      GenericHenshinMod.LOGGER.info("MightyCombat: client handlers registered");
    }

    GenericHenshinMod.LOGGER.info("MightyCombat: empty-hand combo system loaded (full armor + empty hand)");
  }

  public static void registerPayloads(RegisterPayloadHandlersEvent event) {
    // Payloads are registered under the "generic_henshin" namespace with version "1", and the
    // client must register the same version to connect.
    PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");
    // Only the client-to-server direction is registered, and handleRequest receives the packet's
    // action code.
    registrar.playToServer(MightyCombatPacket.TYPE, MightyCombatPacket.STREAM_CODEC, MightyCombatService::handleRequest);
    GenericHenshinMod.LOGGER.info("MightyCombat: payload registered");
  }

  // ================= 左クリック連打コンボ (ジャンプ攻撃も対応) =================

  @SubscribeEvent
  public static void onAttackEntity(AttackEntityEvent event) {
    // AttackEntityEvent also fires on the client, where the player is not a ServerPlayer, so the
    // vanilla attack is left alone there.
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    if (!canCombat(player)) return; // 条件外ならバニラ攻撃はそのまま (フルアーマー+素手)
    // Cancelling happens before doCombo checks the cooldown, so a click during cooldown deals no
    // damage at all. The clicked entity is hurt only if it falls inside the delayed hit box.
    event.setCanceled(true); // バニラ攻撃ヒットをキャンセルして独自コンボを再生
    doCombo(player, 0); // 0=左クリック
  }

  // クライアントからのコンボ要求パケット処理
  private static void handleRequest(MightyCombatPacket pkt, IPayloadContext ctx) {
    // enqueueWork runs the combo on the main server thread, where combo state and world access are
    // handled.
    ctx.enqueueWork(() -> {
      if (!(ctx.player() instanceof ServerPlayer player)) return;
      // Any action other than 0 selects the heavy chain below.
      doCombo(player, pkt.action());
    });
  }

  // 設定が有効で、フルアーマー(4スロット全て装備)+素手のときのみ可能
  private static boolean canCombat(Player player) {
    boolean mightyCombat = HenshinConfig.isMightyCombatEnabled();
    if (!debugLogged) {
      debugLogged = true;
      GenericHenshinMod.LOGGER.info("MightyCombat: canCombat check, mightyCombatEnabled={}", mightyCombat);
    }
    if (!mightyCombat) return false;
    boolean fullArmor = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
        && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
        && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
        && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    boolean bareHands = player.getMainHandItem().isEmpty();
    return fullArmor && bareHands;
  }

  private static void doCombo(ServerPlayer player, int type) {
    // Checked again because the packet path reaches here without going through onAttackEntity.
    if (!canCombat(player)) return;
    long tick = now(player);
    float baseDmg = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    // An attribute value within 0.0001 of 1.0, the player default, counts as unset and a random
    // base is drawn from the config range. Any other value, such as 7.0, is used as it is.
    float finalDmg = Math.abs(baseDmg - 1.0F) > 0.0001F
        ? baseDmg
        : randRange(
            HenshinConfig.getMightyCombatBaseDamageMin(),
            HenshinConfig.getMightyCombatBaseDamageMax());
    ComboState state = COMBOS.computeIfAbsent(player.getUUID(), id -> new ComboState());
    // The reset happens before the cooldown check, so a blocked press after a long idle still
    // clears the stage.
    if (tick - state.lastAction > COMBO_TIMEOUT_TICKS) {
      state.stage = 0;
    }
    if (tick < state.cooldownUntil) return;
    // Being in water counts as grounded, so swimming swings use the ground chain.
    boolean airborne = !player.onGround() && !player.isInWater();

    String animName;
    int cooldown;
    float damageMult = 1.0F;
    boolean knockback = false;

    // Ground clicks within the timeout step through stage 0→1→2→3→0 and show attack1, attack2,
    // attack3, attack7.
    if (type == 0) {
      if (airborne) {
        animName = "kuuga_attack5"; // 空中攻撃
        cooldown = JUMP_COOLDOWN;
        damageMult = randRange(
            HenshinConfig.getMightyCombatAirMultMin(),
            HenshinConfig.getMightyCombatAirMultMax());
        knockback = true;
        // An air attack restarts the ground chain, so the next ground click shows attack1.
        state.stage = 0;
      } else {
        switch (state.stage) {
          case 0 -> {
            animName = "kuuga_attack1"; // (1) 8tick
            cooldown = PUNCH_COOLDOWN;
            state.stage = 1;
          }
          case 1 -> {
            animName = "kuuga_attack2"; // (2) 8tick
            cooldown = PUNCH_COOLDOWN;
            state.stage = 2;
          }
          case 2 -> {
            animName = "kuuga_attack3"; // (3) 8tick
            cooldown = PUNCH_COOLDOWN;
            state.stage = 3;
          }
          default -> {
            // (7) 8tick, 強攻撃, 目線方向へノックバック
            animName = "kuuga_attack7";
            cooldown = PUNCH_COOLDOWN;
            damageMult = randRange(
                HenshinConfig.getMightyCombatHeavyMultMin(),
                HenshinConfig.getMightyCombatHeavyMultMax());
            knockback = true;
            state.stage = 0; // ループ: 1→2→3→7→1
          }
        }
      }
    } else {
      // The stage is shared with the left-click chain, so alternating action types continues from
      // whatever stage the other chain left.
      switch (state.stage) {
        case 0 -> {
          animName = "kuuga_attack4"; // (4) 15tickクールタイム
          cooldown = HEAVY_COOLDOWN;
          state.stage = 1;
        }
        case 1 -> {
          animName = "kuuga_attack8"; // (8) 8tick, 強攻撃
          cooldown = HEAVY_COOLDOWN_CHAIN;
          damageMult = randRange(
              HenshinConfig.getMightyCombatHeavyMultMin(),
              HenshinConfig.getMightyCombatHeavyMultMax());
          state.stage = 2;
        }
        case 2 -> {
          animName = "kuuga_attack6"; // (6) 8tick, ノックバック
          cooldown = HEAVY_COOLDOWN_CHAIN;
          knockback = true;
          state.stage = 3;
        }
        default -> {
          // (9) 8tick, 強攻撃
          animName = "kuuga_attack9";
          cooldown = HEAVY_COOLDOWN_CHAIN;
          damageMult = randRange(
              HenshinConfig.getMightyCombatHeavyMultMin(),
              HenshinConfig.getMightyCombatHeavyMultMax());
          state.stage = 0; // ループ: 4→8→6→9→4
        }
      }
      // この系統の攻撃中は15tick減速
      player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 2, true, false));
    }

    // Updated only for accepted swings, so the timeout counts from the last swing that played.
    state.lastAction = tick;
    state.cooldownUntil = tick + cooldown;

    sendAnimation(player, animName);

    // 判定タイミング: 左クリック系は3tick後、それ以外は5tick後
    int delay = type == 0 ? 3 : 5;
    // Damage is fixed at swing time. For example, a random base of 4 with a heavy multiplier of 2
    // schedules a hit of 8.
    scheduleHit(player, delay, finalDmg * damageMult, knockback);
  }

  private static void scheduleHit(ServerPlayer player, int delay, float damage, boolean knockback) {
    MinecraftServer server = player.server;
    // The task is queued on the server with a target tick delay ticks ahead of the current count.
    server.tell(new TickTask(server.getTickCount() + delay, () -> {
      // The player may have logged out or died during the delay.
      if (player.isRemoved() || !player.isAlive()) return;
      ServerLevel level = player.serverLevel();
      Vec3 look = player.getLookAngle();
      // The center uses the position and look at hit time, not at swing time, and is offset only
      // horizontally.
      Vec3 center = player.position().add(look.x * HIT_FORWARD, 0, look.z * HIT_FORWARD);
      AABB box = new AABB(center, center).inflate(HIT_RANGE);
      // Every entity type is hit except items, thrown experience bottles, the player's own vehicle
      // and the player, so other players are included.
      List<Entity> targets = level.getEntitiesOfClass(Entity.class, box,
          e -> e != player && e != player.getVehicle()
              && !(e instanceof ItemEntity)
              && !(e instanceof ThrownExperienceBottle)
              && e.isAlive());
      for (Entity e : targets) {
        e.hurt(player.damageSources().playerAttack(player), damage * DAMAGE_MULTIPLIER);
        // The push is the current look direction scaled by 1.5 and is applied to every target in
        // the box.
        if (knockback) e.push(player.getLookAngle().scale(1.5));
      }
      // One sound and one particle play per swing, however many targets were hit.
      if (!targets.isEmpty()) {
        level.playSound(null, center.x, center.y + 1, center.z, SoundEvents.GENERIC_EXPLODE,
            SoundSource.PLAYERS, 0.3F, 1.1F);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 1, center.z, 1, 0, 0, 0, 0);
      }
    }));
  }

  private static void sendAnimation(ServerPlayer player, String animationName) {
    if (!(player.level() instanceof ServerLevel sl)) return;
    PacketDistributor.sendToPlayersInDimension(sl, new PlayerAnimationPacket(player.getId(), animationName));
  }

  // ================= 切断時処理 =================

  public static void clear(UUID playerId) {
    // The only path that removes entries from COMBOS.
    COMBOS.remove(playerId);
  }

  // ================= 内部状態 =================

  private static final class ComboState {
    /**
     * Air attacks and the fourth step of either chain set this back to 0.
     */
    int stage; // コンボ段数 0〜3
    /**
     * Long.MIN_VALUE lets the first cooldown check pass.
     */
    long cooldownUntil = Long.MIN_VALUE;
    long lastAction = Long.MIN_VALUE;
    ComboState() {}
  }
}
