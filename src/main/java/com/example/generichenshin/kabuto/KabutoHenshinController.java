/*
 * Runs a server-side transformation sequence for a player whose belt rider name contains "kabuto".
 * For the length of the sequence, the held item is replaced with a tagged copy of a prop item.
 * tryHenshin validates the belt, broadcasts the animation and a sound, stores the main-hand item
 * and its hotbar slot in the per-UUID state, then registers that state. tick, called every server
 * tick, freezes the player, triggers finishHenshin at the armour tick and ends the sequence at the
 * lock tick. restoreMainHand reads the stored item from ACTIVE, so tick and finishHenshin call it
 * before removing the entry; clear removes the entry without it.
 */
package com.example.generichenshin.kabuto;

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
 * 甲斗专属变身演出。
 * <p>开始时发包播放动画、播放音效，并把主手临时换成变身道具 {@code kamenridercraft:kabuto_zecter}；
 * 锁定期间玩家无法移动；到达装甲出现时刻召唤装甲并给形态武器；锁定结束后恢复原手持物品并停止动画。
 * 时刻取自 {@link HenshinTimingConfig}。
 */
public final class KabutoHenshinController {

    /**
     * An entry lives from tryHenshin until the lock ends, the player dies, the belt check fails at
     * the armour tick, or clear is called.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();
    /** 变身棒 ItemStack，惰性解析。 */
    private static volatile ItemStack HENSHIN_PROP;
    /**
     * Set before the registry lookup, so the lookup is tried once and a missing item is remembered
     * as an empty prop.
     */
    private static volatile boolean HENSHIN_PROP_RESOLVED;

    private KabutoHenshinController() {}

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;
        /**
         * Copy of the main-hand item taken before the swap; it stays empty when no swap happened
         * or the hand was empty, and restoreMainHand then only removes tagged props.
         */
        ItemStack prevMainHand = ItemStack.EMPTY;
        /**
         * Hotbar index selected at swap time, so restoring does not depend on which slot the
         * player has selected since.
         */
        int selectedSlot;
        /**
         * Makes restoreMainHand act at most once per state, since several paths call it.
         */
        boolean mainHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }

    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "kabuto_zecter"));
            // The item registry answers unknown ids with air, so air counts as absent and yields
            // an empty stack, which turns the hand swap off.
            HENSHIN_PROP = item != null && item != Items.AIR ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /** 立即恢复主手原物品并清理变身道具。 */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            // Without a state there is nothing stored to put back, so callers must run this before
            // removing the ACTIVE entry.
            if (state == null || state.mainHandRestored) {
                return;
            }
            state.mainHandRestored = true;
            // 恢复原物品（精确槽位，不依赖 selected 可能已变）；原手持为空时由下方清理移除道具
            ItemStack moved = ItemStack.EMPTY;
            if (!state.prevMainHand.isEmpty()) {
                // 变身中交换过双手：原槽位里是原 offhand 物品，放回变身道具所在的格子
                ItemStack inSlot = player.getInventory().getItem(state.selectedSlot);
                // An untagged stack in the saved slot is something the player moved there, such as
                // the former off-hand item after a hand swap; it is held in moved so the write
                // below does not lose it.
                if (!inSlot.has(DataComponents.CUSTOM_DATA)
                    || !inSlot.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp")) moved = inSlot;
                try {
                    player.getInventory().setItem(state.selectedSlot, state.prevMainHand);
                } catch (Throwable ignored) {
                    // If the direct slot write throws, the main-hand slot is written instead.
                    player.setItemSlot(EquipmentSlot.MAINHAND, state.prevMainHand);
                }
            }
            // 清理所有临时变身道具，防泄漏
            try {
                // Scans every container slot, so a prop the player moved elsewhere is still found.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (!stack.isEmpty()
                        && stack.has(DataComponents.CUSTOM_DATA)
                        && stack.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp")) {
                        // The first tagged stack found receives the displaced item and any later
                        // ones are emptied. Example: with the prop swapped to the off hand and the
                        // old off-hand item in saved slot 2, slot 2 gets the original item back
                        // and the off hand gets the old off-hand item.
                        player.getInventory().setItem(i, moved);
                        moved = ItemStack.EMPTY;
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            // Failures are logged and swallowed so the calling tick keeps running.
            GenericHenshinMod.LOGGER.warn("KabutoHenshin: restoreMainHand failed: {}", e.toString());
        }
    }

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) {
            return false;
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return false;
        }
        String rider = KrcCompat.getRiderName(feet.getItem());
        // The rider name is lower-cased, so "kabuto" matches in any letter case.
        if (rider == null || !rider.toLowerCase().contains("kabuto")) {
            return false;
        }
        // A repeated request reports success without restarting, and without a second hand swap
        // that would overwrite the stored item.
        if (ACTIVE.containsKey(player.getUUID())) {
            return true;
        }

        playHenshinAnimation(player, HenshinTimingConfig.rider("kabuto").animationId());
        // Passing null as the player sends the sound to everyone nearby, this player included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);
        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(player, feet);
        HenshinState state = new HenshinState(isInitial, feet, formId, serial, player.tickCount);
        // 手中道具演出：暂存原手持，换装变身棒
        ItemStack prop = henshinProp();
        // Swaps only when the prop resolved and the player is not already holding that item;
        // otherwise prevMainHand stays empty.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            state.selectedSlot = player.getInventory().selected;
            ItemStack tempProp = prop.copy();
            CompoundTag tag = new CompoundTag();
            // restoreMainHand finds the prop in the inventory by this tag.
            tag.putBoolean("generic_henshin_temp", true);
            tempProp.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, tempProp);
        }
        // Registered only after the swap, so the stored item is in place before tick or
        // restoreMainHand can see the state.
        ACTIVE.put(player.getUUID(), state);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} started henshin, lock {}t, initial={}",
                player.getName().getString(), HenshinTimingConfig.rider("kabuto").lockTicks(), isInitial);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) {
            return;
        }
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }
        int age = player.tickCount - state.startTick;

        // 锁定：变身期间不准移动
        player.setDeltaMovement(Vec3.ZERO);
        // The freeze lasts the whole lock, even after the armour appears; hurtMarked sends the
        // zero velocity to the client.
        player.hurtMarked = true;

        // 变身完成
        if (!state.armorSummoned && age >= HenshinTimingConfig.rider("kabuto").armorAppearTick()) {
            // Flag first, so the armour step runs once even though later ticks stay past the
            // threshold.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }
        // 锁结束，恢复原手持 + 停止动画
        if (age >= HenshinTimingConfig.rider("kabuto").lockTicks()) {
            // Restore comes before removal because restoreMainHand needs the state.
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /** 变身完成：召唤装甲 + 给武器。 */
    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Only the item type is compared; on a mismatch the hand is restored and the sequence ends
        // with no armour.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || !feet.is(state.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // 变身完成音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0D, player.getZ(), 40, 0.5D, 0.6D, 0.5D, 0.05D);
        }

        Component armorOutcome;
        if (state.isInitial) {
            armorOutcome = ArmorService.summonArmor(player, feet.getItem());
            if (armorOutcome != null) {
                player.sendSystemMessage(armorOutcome);
                return;
            }
            // Only the initial path marks the belt used, and only when armour was summoned without
            // a message.
            KrcCompat.markBeltUsed(feet);
        } else {
            restoreMainHand(player); // 先还原主手：手里可能是本骑士的装甲
            // On the initial path the prop stays in hand until the lock ends; here it is already
            // gone before equipping.
            armorOutcome = ArmorService.equipFromInventory(player, feet.getItem());
            // A non-null component is shown to the player and ends the step before any weapon is
            // given; the state and freeze continue until the lock ends.
            if (armorOutcome != null) {
                player.sendSystemMessage(armorOutcome);
                return;
            }
        }
        // 变身结束时给对应形态的近战武器
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String remembered = HenshinConfig.lastForm(player.getUUID(), serial);
        // A form remembered for this player and belt serial wins; otherwise the belt's first base
        // form is used, or an empty id when it lists none.
        if (remembered != null && !remembered.isEmpty()) {
            return remembered;
        }
        List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return forms.isEmpty() ? "" : forms.get(0);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Sent to every player in the same dimension, with the configured id passed through
            // unchanged.
            PacketDistributor.sendToPlayersInDimension(serverLevel, new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Goes to the same dimension-wide audience as the start packet, so every viewer's
            // animation is stopped.
            PacketDistributor.sendToPlayersInDimension(serverLevel, new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
