/*
 * Runs the server-side transformation sequence for players whose KRC belt belongs to a rider named
 * with "blade". tryHenshin checks the belt and starts the animation and sound. It records a
 * HenshinState in ACTIVE keyed by player UUID and may put a tagged prop item in the offhand. tick
 * must then be called for that player every server tick: it freezes movement, runs finishHenshin
 * once at armorAppearTick to put on the armor and give the form weapon, and at lockTicks restores
 * the offhand, drops the state and stops the client animation. restoreOffHand guards itself with a
 * per-state flag, so it can be called early and still runs only once per transformation.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>剑老专用</b>变身动画控制器。
 *
 * <ol>
 *   <li>播变身动画并在锁定期间封锁移动</li>
 *   <li>变身期间把带临时标记的特效物件放进 <b>offhand</b>，原 offhand 备份</li>
 *   <li>到 armorAppearTick 时召唤/穿上盔甲并发放形态武器</li>
 *   <li>到 lockTicks 时还原 offhand、清理临时物件并停止动画</li>
 * </ol>
 */
public final class BladeHenshinController {

    /** 进行中变身：playerUUID -> 状态。 */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /** 变身特效物件：KRC 的 change_beetle，不存在时为空。 */
    private static volatile ItemStack HENSHIN_PROP;
    /**
     * The flag is set before the registry lookup, so the result is cached after the first call
     * even when it is EMPTY.
     */
    private static volatile boolean HENSHIN_PROP_RESOLVED;

    private BladeHenshinController() {}

    /**
     * A missing KRC item resolves to air or null from the registry, and both are stored as
     * ItemStack.EMPTY, which callers treat as "no prop".
     */
    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item prop = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "change_beetle"));
            HENSHIN_PROP = (prop != null && prop != Items.AIR) ? new ItemStack(prop) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /**
     * 提前还原 offhand 并清掉临时特效物件；每次变身只执行一次。
     */
    public static void restoreOffHand(ServerPlayer player) {
        // Any failure is caught and logged as a warning, so a broken restore never breaks the
        // caller's tick.
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            if (state == null) return;
            // The flag is set before any work, so a restore that throws partway is not attempted a
            // second time.
            if (state.offHandRestored) return;
            state.offHandRestored = true;

            // 还原变身前的 offhand（仅当特效物件曾放进 offhand）
            ItemStack moved = ItemStack.EMPTY;
            // -1 is set only when tryHenshin actually put the prop in the offhand; otherwise the
            // offhand is left alone and only tagged items are cleared below.
            if (state.selectedSlot == -1) {
                try {
                    // 变身中交换过双手：offhand 里是原主手物品，放回特效物件所在的格子
                    ItemStack off = player.getItemBySlot(EquipmentSlot.OFFHAND);
                    CustomData offData = off.get(DataComponents.CUSTOM_DATA);
                    // If the offhand no longer holds the tagged prop, the player swapped hands,
                    // and that item is kept in moved so it can go back where the prop now sits; if
                    // the prop is still there, moved stays EMPTY and the prop is simply
                    // overwritten.
                    if (offData == null || !offData.copyTag().getBoolean("generic_henshin_temp")) moved = off;
                    player.setItemSlot(EquipmentSlot.OFFHAND, state.prevOffHand);
                } catch (Throwable ignored) {}
            }

            // 清掉背包里带 generic_henshin_temp 标记 (CustomData) 的临时物件
            try {
                // The inventory's container size includes the armor and offhand slots as well as
                // the main slots, so the tagged prop is found wherever it ended up.
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack s = player.getInventory().getItem(slot);
                    if (s.isEmpty()) continue;
                    CustomData cd = s.get(DataComponents.CUSTOM_DATA);
                    if (cd == null) continue;
                    CompoundTag tag = cd.copyTag();
                    if (tag.getBoolean("generic_henshin_temp")) {
                        // Only the first tagged slot receives moved; later tagged slots get EMPTY.
                        // For example, if the prop was swapped into hotbar slot 3 and the offhand
                        // held a sword, the sword returns to slot 3 and the offhand gets its
                        // pre-transformation item.
                        player.getInventory().setItem(slot, moved);
                        moved = ItemStack.EMPTY;
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("BladeHenshin: restoreOffHand failed: {}", e.toString());
        }
    }

    /**
     * 启动剑老变身。
     *
     * @param player    服务端玩家
     * @param isInitial true = 首次变身, false = 切形态
     * @return true 若已启动 false 若拒绝 (未配 belt / 不是剑老)
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // The request is refused (false) when KRC is unavailable, the FEET slot holds no KRC belt,
        // or the belt's rider name does not contain "blade" in any letter case.
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = KrcCompat.getRiderName(belt.getItem());
        if (riderName == null || !riderName.toLowerCase().contains("blade")) return false;

        // A player already in the sequence gets true without a restart, so a repeat request
        // neither resets startTick nor backs up the tagged prop as the "previous" offhand.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        // 触发变身动画
        playHenshinAnimation(player, HenshinTimingConfig.rider("blade").animationId());
        // 变身启动音
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0f, 1.0f);

        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        // The start tick is the player's own tickCount, which is what tick measures elapsed time
        // against.
        HenshinState state = new HenshinState(isInitial, belt, formId, beltSerial, player.tickCount);
        ItemStack prop = henshinProp();
        // The prop is skipped when it does not exist or when the main hand already holds that
        // item; selectedSlot then stays 0 and the restore leaves the offhand alone.
        if (!prop.isEmpty() && (player.getMainHandItem().getItem() != prop.getItem())) {
            // 特效物件放进 OFFHAND（带临时标记），原 offhand 备份到 prevOffHand，还原时放回
            state.selectedSlot = -1;
            state.prevOffHand = player.getItemBySlot(EquipmentSlot.OFFHAND).copy();
            ItemStack propCopy = prop.copy();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            propCopy.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.OFFHAND, propCopy);
        }
        // The state is stored only after the offhand swap, so isActive becomes true with the
        // backup already in place.
        ACTIVE.put(player.getUUID(), state);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("blade").lockTicks(), isInitial);
        }
        return true;
    }

    /**
     * 每 tick 调：
     * <ul>
     *   <li>强制 deltaMovement=ZERO (封锁移动)</li>
     *   <li>到 armorAppearTick 后盔甲登场</li>
     *   <li>到 lockTicks 后还原 offhand、清状态并停止动画</li>
     * </ul>
     */
    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player ends the sequence right away without armor, with the same cleanup as a
        // normal end.
        if (!player.isAlive()) {
            restoreOffHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        // For example, a start at tickCount 1000 checked at 1040 gives localTick 40, which is
        // compared against the configured thresholds.
        int localTick = player.tickCount - state.startTick;
        player.setDeltaMovement(Vec3.ZERO);
        // Setting hurtMarked makes the server send the zeroed velocity to the client, so the
        // freeze holds on the player's side too.
        player.hurtMarked = true;

        // The flag is set before finishHenshin runs, so the armor step happens once even if it
        // aborts or fails.
        if (!state.armorSummoned && localTick >= HenshinTimingConfig.rider("blade").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // When lockTicks is not greater than armorAppearTick, the armor step and the end run in
        // the same tick. If finishHenshin already aborted and removed the state, these calls find
        // nothing left to do apart from resending the stop packet.
        if (localTick >= HenshinTimingConfig.rider("blade").lockTicks()) {
            restoreOffHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Unlike the end inside tick, this only forgets the state; it neither restores the offhand nor
     * stops the animation.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    // ---------- finish-transition ----------

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // The belt must still be a KRC belt of the same item as at the start; otherwise the
        // sequence is ended early with full cleanup and no armor.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem()) || !belt.is(state.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: belt removed during henshin, abort");
            restoreOffHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // A non-null Component from the armor service is treated as a refusal: it is shown to the
        // player and the later steps (belt marking, weapon, line) are skipped, while the state
        // stays active until lockTicks.
        Component msg;
        if (state.isInitial) {
            msg = ArmorService.summonArmor(player, belt.getItem());
            if (msg != null) {
                player.sendSystemMessage(msg);
                return;
            }
            // The belt is marked used only after an initial summon succeeds; a form change never
            // marks it.
            KrcCompat.markBeltUsed(belt);
        } else {
            // 切形态：从物品栏穿上新形态盔甲
            msg = ArmorService.equipFromInventory(player, belt.getItem());
            if (msg != null) {
                player.sendSystemMessage(msg);
                return;
            }
        }

        // The serial and form captured at start are used, so a form change during the lock does
        // not affect which weapon is given.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        // 变身完成台词
        PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    // ---------- helpers ----------

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // The last form saved for this player and belt serial is preferred; failing that, the
        // belt's first base form is used, and an empty string if it has none.
        String serial = KrcCompat.ensureBeltSerial(belt);
        String f = HenshinConfig.lastForm(player.getUUID(), serial);
        if (f != null && !f.isEmpty()) return f;
        List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return forms.isEmpty() ? "" : forms.get(0);
    }

    // ---------- S2C animation dispatch ----------

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        // Sent to every player in the dimension, including the transforming player, so all clients
        // see the animation.
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    // ---------- nested ----------

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        /**
         * Set once by tick to keep finishHenshin from running on later ticks.
         */
        boolean armorSummoned;
        /** 变身前的 offhand 备份，restore 时还原。 */
        ItemStack prevOffHand = ItemStack.EMPTY;
        /** -1 = 特效物件已放进 offhand，需要用 prevOffHand 还原。 */
        int selectedSlot;
        /** 已还原过一次，后续不再重复还原。 */
        boolean offHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
