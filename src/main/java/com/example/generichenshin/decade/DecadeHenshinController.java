/*
 * Runs a timed Decade transformation for each player on the server, keyed by player UUID in a
 * concurrent map. tryHenshin validates the worn belt, starts the animation, swaps a tagged
 * temporary card into the main hand and registers the state. tick must then be called every server
 * tick: it freezes the player, calls finishHenshin once when the armor tick is reached, and ends
 * the lock later. restoreMainHand puts the saved main-hand item back and runs at most once per
 * state, whether the transformation finishes, aborts or the player dies.
 */
package com.example.generichenshin.decade;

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

public final class DecadeHenshinController {
    /**
     * Holds at most one state per player; a player with an entry here is in the movement-locked
     * transformation.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();
    private static volatile ItemStack HENSHIN_PROP = null;
    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    private DecadeHenshinController() {}

    /**
     * Looks the card item up by registry name only on the first call and caches the result,
     * including EMPTY when the item is not registered, so later calls never retry the lookup.
     */
    private static ItemStack henshinProp() {
        if (HENSHIN_PROP_RESOLVED) return HENSHIN_PROP;
        HENSHIN_PROP_RESOLVED = true;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "decade_card"));
        HENSHIN_PROP = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
        return HENSHIN_PROP;
    }

    /**
     * Does nothing unless a state exists with a pending restore; the flag is set before any
     * inventory work, so a failure part-way still prevents a second attempt.
     */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            if (state == null || state.mainHandRestored) return;

            state.mainHandRestored = true;
            // 变身中交换过双手：原槽位里是原 offhand 物品，放回临时道具所在的格子
            ItemStack moved = player.getInventory().getItem(state.selectedSlot);
            CustomData movedData = moved.get(DataComponents.CUSTOM_DATA);
            // If the slot still holds the tagged card, nothing was displaced and only the card has
            // to go.
            if (movedData != null && movedData.copyTag().getBoolean("generic_henshin_temp")) moved = ItemStack.EMPTY;
            try {
                player.getInventory().setItem(state.selectedSlot, state.prevMainHand);
            } catch (Throwable ex) {
                player.setItemSlot(EquipmentSlot.MAINHAND, state.prevMainHand);
            }

            // 清除背包中残留的临时变身道具
            try {
                // Scans every inventory slot; the first tagged card found is replaced by the
                // displaced item (the shield in the example, put back into the offhand) and any
                // further tagged cards by EMPTY.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (!stack.isEmpty() && stack.has(DataComponents.CUSTOM_DATA)) {
                        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
                        CompoundTag tag = customData.copyTag();
                        if (tag.getBoolean("generic_henshin_temp")) {
                            player.getInventory().setItem(i, moved);
                            moved = ItemStack.EMPTY;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("DecadeHenshin: restoreMainHand failed: {}", e.toString());
        }
    }

    /**
     * Returns false when compat setup fails, no belt is worn on the feet, or the belt's rider name
     * does not contain "decade" in any letter case; returns true without restarting if the player
     * is already transforming.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;

        String riderName = KrcCompat.getRiderName(beltStack.getItem());
        if (riderName == null || !riderName.toLowerCase().contains("decade")) return false;
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("decade").animationId());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);

        String serial = KrcCompat.ensureBeltSerial(beltStack);
        String formId = currentFormId(player, beltStack);
        // Stores the belt stack object itself and the current tick count; elapsed time is later
        // measured from this tick.
        HenshinState state = new HenshinState(initial, beltStack, formId, serial, player.tickCount);

        ItemStack henshinProp = henshinProp();
        // The main hand is replaced only when the card item exists and is not already held; the
        // copied card carries the generic_henshin_temp flag that restoreMainHand searches for.
        if (!henshinProp.isEmpty() && player.getMainHandItem().getItem() != henshinProp.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            state.selectedSlot = player.getInventory().selected;
            ItemStack tempProp = henshinProp.copy();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            tempProp.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, tempProp);
        } else {
            // 未替换主手，无需还原
            state.mainHandRestored = true;
        }

        ACTIVE.put(player.getUUID(), state);
        if (GenericHenshinMod.LOGGER.isDebugEnabled())
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("decade").lockTicks(), initial);
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player gets the hand restored, the state dropped and the animation stopped at
        // once, with no armor given.
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;
        // Zeroing velocity and setting hurtMarked each tick keeps the player pinned and makes the
        // server send that velocity to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // Example: armorAppearTick 20 and lockTicks 40 with a start at tick 100 give armor at tick
        // 120 and release at tick 140. If armorAppearTick exceeded lockTicks, the state would be
        // removed first and armor would never be given.
        if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("decade").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }
        if (elapsed >= HenshinTimingConfig.rider("decade").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Drops the state without restoring the main hand or sending the stop-animation packet.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        // Aborts when the feet slot is empty, no longer a belt, or a different item type than the
        // belt recorded at the start.
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem()) || !beltStack.is(state.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0,
                    player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
        }

        // A failed summon or equip sends the error and returns with the state still active; the
        // hand is then restored when tick reaches lockTicks.
        if (state.isInitial) {
            Component summonError = ArmorService.summonArmor(player, beltStack.getItem());
            if (summonError != null) {
                player.sendSystemMessage(summonError);
                return;
            }
            KrcCompat.markBeltUsed(beltStack);
        } else {
            // Restoring here, before equipping, puts back the player's real main-hand item before
            // the armor is taken from the inventory.
            restoreMainHand(player); // 先还原主手：手里可能是本骑士的装甲
            Component equipError = ArmorService.equipFromInventory(player, beltStack.getItem());
            if (equipError != null) {
                player.sendSystemMessage(equipError);
                return;
            }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        // Covers the initial path; after the non-initial path it is a no-op because the flag is
        // already set.
        restoreMainHand(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled())
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} finished, armor summoned", player.getName().getString());
    }

    /**
     * Prefers the form last saved for this player and belt serial, then the belt's first base
     * form, and falls back to "" when the belt lists none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        String serial = KrcCompat.ensureBeltSerial(beltStack);
        String formId = HenshinConfig.lastForm(player.getUUID(), serial);
        if (formId != null && !formId.isEmpty()) return formId;
        List<String> modes = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
        return modes.isEmpty() ? "" : modes.get(0);
    }

    /**
     * Sent to every player in the dimension, so all nearby clients see the animation.
     */
    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level, new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level, new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /**
     * Mutable per-player progress; the two flags make the hand restore and the armor step each run
     * once.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        /**
         * Saved copy of the main-hand item; it stays EMPTY when no swap happened.
         */
        ItemStack prevMainHand = ItemStack.EMPTY;
        /**
         * Hotbar slot that was selected at the start and receives the restored item; it is
         * meaningful only when the card was swapped in.
         */
        int selectedSlot;
        boolean mainHandRestored;
        boolean armorSummoned;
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
