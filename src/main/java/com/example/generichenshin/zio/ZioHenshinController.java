/*
 * Runs a timed transformation for a player whose foot-slot belt has a rider name containing
 * "zi_o". tryHenshin checks the belt, broadcasts an animation chosen from the current form and
 * stores a HenshinState keyed by player UUID. tick has to be called every server tick for that
 * player. It holds horizontal motion at zero, and once the animation length has elapsed it
 * re-checks the belt, equips armor and gives the form weapon. Five ticks later it removes the
 * entry and broadcasts a stop-animation packet.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 时王变身独立控制器。
 *
 * <p>单一阶段流程：变身动画 → 召唤装甲+武器。
 *
 * <p>时间线：
 * <pre>
 *   t=0           动画开始播放（zio_henshin 60t / II 50t / 欧 15t），锁定水平移动
 *   t=ANIM_LEN    动画播完 → 召唤装甲 + 给武器 + 给粒子
 *   t=ANIM_LEN+5  锁定结束，停止动画
 * </pre>
 */
public final class ZioHenshinController {

    /** Zio 正常变身长 60 tick */
    private static final int ANIM_LEN_BASE = 60;
    /** Zio II 长 50 tick */
    private static final int ANIM_LEN_II    = 50;
    /** Ohma Zio 短 15 tick */
    private static final int ANIM_LEN_OHMA  = 15;
    /** 动画播完后多算 5 tick 的锁定容错 */
    private static final int LOCK_BUFFER_TICKS = 5;

    private ZioHenshinController() {}

    /**
     * Holds one entry per player who is mid-transformation, and having an entry is itself the busy
     * flag. The map is concurrent, so lookups from other threads do not fail during a tick.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * 玩家尝试开始 Zio 专属变身。
     * <p>要求脚部为 Zio 腰带；已在变身中时直接返回 true。
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;

        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;

        String riderName = KrcCompat.getRiderName(beltStack.getItem());
        // Matches on a lowercase substring, so any rider name that contains "zi_o" qualifies; a
        // null name is rejected.
        if (riderName == null || !riderName.toLowerCase().contains("zi_o")) return false;

        // A repeated trigger reports success without touching the existing state, so the timer and
        // animation are not restarted.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        String currentFormId = currentFormId(player, beltStack);
        FormAnim fa = resolveForm(currentFormId);
        playHenshinAnimation(player, fa.animationId);

        String beltSerial = KrcCompat.ensureBeltSerial(beltStack);

        // The start tick comes from the player's own tickCount, and tick measures elapsed time
        // against it. The stored stack is used later only to compare item types.
        ACTIVE.put(player.getUUID(),
                new HenshinState(isInitial, beltStack, currentFormId, beltSerial, player.tickCount,
                        fa.animLenTicks));

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("ZioHenshin: {} started, anim={} armor@{}t lock@{}t",
                    player.getName().getString(), fa.animationId, fa.animLenTicks,
                    fa.animLenTicks + LOCK_BUFFER_TICKS);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        HenshinState s = ACTIVE.get(player.getUUID());
        if (s == null) return;
        if (!player.isAlive()) {
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }
        // Worked example for the base form started at tick 1000: armor appears at tick 1060
        // (elapsed 60) and the lock ends at tick 1065 (elapsed 65).
        int elapsed = player.tickCount - s.startTick;

        // 锁定水平移动（Y 速度不动）
        Vec3 vel = player.getDeltaMovement();
        player.setDeltaMovement(0, vel.y, 0);
        // Marking the player hurt makes the server send the overridden velocity to the client;
        // otherwise the client would keep moving horizontally.
        player.hurtMarked = true;

        // 阶段 1：动画播完 → summon
        if (!s.armorSummoned && elapsed >= s.animLenTicks) {
            // The flag makes finishHenshin run once, because elapsed >= animLenTicks stays true on
            // every later tick.
            s.armorSummoned = true;
            finishHenshin(player, s);
        }

        // 阶段 2：解锁
        if (elapsed >= s.animLenTicks + LOCK_BUFFER_TICKS) {
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        // Removes the state without sending a stop-animation packet, unlike the death and timeout
        // paths in tick.
        ACTIVE.remove(uuid);
    }

    // ----- internals -----

    /** 根据当前形态确定要播的动画名和时长 */
    private static FormAnim resolveForm(String currentFormId) {
        // Checks run in order, so an id containing both "ohma" and "ii" gets the Ohma animation.
        // An empty id matches neither and falls through to the base animation.
        if (currentFormId == null) return new FormAnim("zio_henshin", ANIM_LEN_BASE);
        String low = currentFormId.toLowerCase();
        if (low.contains("ohma"))  return new FormAnim("ohma_zio_henshin", ANIM_LEN_OHMA);
        if (low.contains("ii"))    return new FormAnim("zio_henshin1",     ANIM_LEN_II);
        return new FormAnim("zio_henshin", ANIM_LEN_BASE);
    }

    private static void finishHenshin(ServerPlayer player, HenshinState s) {
        // 重新校验 belt 仍然在玩家脚上
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        // Compares only the item type, so a different stack of the same belt item still passes the
        // check.
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem()) || !beltStack.is(s.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("ZioHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // 变身光效：服务端粒子
        if (player.level() instanceof ServerLevel level) {
            // Spawns 40 glow particles centred one block above the feet, spread 0.5/0.6/0.5, at
            // speed 0.05.
            level.sendParticles(ParticleTypes.GLOW, player.getX(),
                    player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
        }

        if (s.isInitial) {
            Component msg = ArmorService.summonArmor(player, beltStack.getItem());
            // A non-null message means equipping failed: it is shown to the player and the weapon
            // is skipped. The state still runs on to the unlock tick. The belt is marked used only
            // after a successful first summon.
            if (msg != null) { player.sendSystemMessage(msg); return; }
            KrcCompat.markBeltUsed(beltStack);
        } else {
            Component msg = ArmorService.equipFromInventory(player, beltStack.getItem());
            if (msg != null) { player.sendSystemMessage(msg); return; }
        }

        // Uses the serial and form id captured at start, not values re-read now.
        WeaponService.giveFormWeapon(player, s.serial, s.formId);
        PenaltyService.maybePlayTransformLine(player);
    }

    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        String serial = KrcCompat.ensureBeltSerial(beltStack);
        // A saved last form for this player and belt serial takes priority. Otherwise the belt's
        // first base form is used, and otherwise an empty string, so callers never receive null
        // from this fallback.
        String saved  = HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        List<String> bases = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
        if (bases != null && !bases.isEmpty()) return bases.get(0);
        return "";
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (animationId == null || animationId.isEmpty()) return;
        if (player.level() instanceof ServerLevel level) {
            // Broadcasts to every player in the same dimension, including the transforming player.
            PacketDistributor.sendToPlayersInDimension(level,
                    new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /** 形态→动画名 + 长度 */
    private record FormAnim(String animationId, int animLenTicks) {}

    /**
     * Only armorSummoned changes after construction; every other field is fixed when the
     * transformation starts.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        /** 该形态动画总长度（tick）；播完 → summon 装甲 */
        final int animLenTicks;
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick, int animLenTicks) {
            this.isInitial  = isInitial;
            this.belt       = belt;
            this.formId     = formId;
            this.serial     = serial;
            this.startTick  = startTick;
            this.animLenTicks  = animLenTicks;
            this.armorSummoned = false;
        }
    }
}
