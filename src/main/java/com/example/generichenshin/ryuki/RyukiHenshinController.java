/*
 * Runs a timed transformation for a player wearing a matching belt in the feet slot. tryHenshin
 * checks the belt, broadcasts an animation and a sound, and stores per-player state in ACTIVE; it
 * may also put a tagged copy of the belt's deck item in the off hand. tick must be called for the
 * player every server tick. It zeroes the player's movement, calls finishHenshin once at the armor
 * tick, and ends the lock at lockTicks by restoring the off hand, dropping the state and stopping
 * the animation. finishHenshin checks the belt again, then summons or equips armor and gives the
 * form weapon.
 */
package com.example.generichenshin.ryuki;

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

/** 龙骑变身控制器：锁定玩家、播放动画，到时召唤盔甲并给予武器。 */
public final class RyukiHenshinController {

    /**
     * Keyed by player UUID. An entry lasts from tryHenshin until the lock ends, the player dies,
     * the belt check in finishHenshin fails, or clear is called; while it exists, tryHenshin
     * returns true without restarting.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Single-entry cache: holds the deck stack for the belt path in HENSHIN_PROP_BELT, and looking
     * up any other belt path overwrites both fields.
     */
    private static volatile ItemStack HENSHIN_PROP;
    private static volatile String HENSHIN_PROP_BELT;

    /**
     * selectedSlot is set to -1 only when a temporary deck was put in the off hand, otherwise it
     * stays 0; offHandRestored makes restoreOffHand act once per state.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;
        ItemStack prevOffHand = ItemStack.EMPTY;
        int selectedSlot;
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

    /**
     * Maps a belt item path to its deck item path, both in the kamenridercraft namespace; a
     * v_buckle_ belt with no entry still passes isRyukiBelt but gets no deck.
     */
    private static final Map<String, String> BELT_TO_DECK = Map.ofEntries(
            Map.entry("v_buckle_ryuki",    "advent_deck_ryuki"),
            Map.entry("v_buckle_knight",   "advent_deck_knight"),
            Map.entry("v_buckle_zolda",    "advent_deck_zolda"),
            Map.entry("v_buckle_ouja",     "advent_deck_ouja"),
            Map.entry("v_buckle_scissors", "advent_deck_scissors"),
            Map.entry("v_buckle_raia",     "advent_deck_raia"),
            Map.entry("v_buckle_gai",      "advent_deck_gai"),
            Map.entry("v_buckle_tiger",    "advent_deck_tiger"),
            Map.entry("v_buckle_imperer",  "advent_deck_imperer"),
            Map.entry("v_buckle_verde",    "advent_deck_verde"),
            Map.entry("v_buckle_femme",    "advent_deck_femme"),
            Map.entry("v_buckle_ryuga",    "advent_deck_ryuga"),
            Map.entry("v_buckle_odin",     "advent_deck_odin"),
            Map.entry("v_buckle_abyss",    "advent_deck_abyss"),
            Map.entry("v_buckle_fatale",   "advent_deck_fatale"),
            Map.entry("alternative_v_buckle", "advent_deck_alternative"),
            Map.entry("v_buckle_blade",    "advent_deck_blade")
    );

    private RyukiHenshinController() {}

    /**
     * True for kamenridercraft items whose path starts with v_buckle_ or is a map key, so
     * alternative_v_buckle qualifies through the map alone; any exception yields false.
     */
    private static boolean isRyukiBelt(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key == null) return false;
            if (!"kamenridercraft".equals(key.getNamespace())) return false;
            return key.getPath().startsWith("v_buckle_") || BELT_TO_DECK.containsKey(key.getPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Example: v_buckle_knight maps to advent_deck_knight, which is built into a stack and cached;
     * an unmapped belt, a missing or AIR item, or an exception gives an empty stack.
     */
    private static ItemStack henshinProp(ItemStack belt) {
        try {
            ResourceLocation beltKey = BuiltInRegistries.ITEM.getKey(belt.getItem());
            if (beltKey == null || !"kamenridercraft".equals(beltKey.getNamespace())) return ItemStack.EMPTY;
            String beltPath = beltKey.getPath();
            String deckPath = BELT_TO_DECK.get(beltPath);
            if (deckPath == null) return ItemStack.EMPTY;

            // The cached stack is returned as the same instance, so callers copy it before placing
            // it in an inventory.
            if (HENSHIN_PROP != null && beltPath.equals(HENSHIN_PROP_BELT)) {
                return HENSHIN_PROP;
            }

            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "kamenridercraft", deckPath));
            ItemStack prop = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
            HENSHIN_PROP = prop;
            HENSHIN_PROP_BELT = beltPath;
            return prop;
        } catch (Throwable t) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Undoes the off-hand swap made by tryHenshin, at most once per state; it does nothing if the
     * player has no state.
     */
    public static void restoreOffHand(ServerPlayer player) {
        try {
            HenshinState st = ACTIVE.get(player.getUUID());
            if (st == null || st.offHandRestored) return;
            st.offHandRestored = true;
            ItemStack moved = ItemStack.EMPTY;
            // 只在临时卡盒放进过 offhand 时还原；交换过双手时 offhand 里是原主手物品，放回卡盒所在的格子
            if (st.selectedSlot == -1) {
                try {
                    ItemStack off = player.getItemBySlot(EquipmentSlot.OFFHAND);
                    CustomData offData = off.get(DataComponents.CUSTOM_DATA);
                    if (offData == null || !offData.copyTag().getBoolean("generic_henshin_temp")) moved = off;
                    player.setItemSlot(EquipmentSlot.OFFHAND, st.prevOffHand);
                } catch (Throwable ignored) {}
            }
            try {
                // Every slot with the generic_henshin_temp tag is replaced: the first with moved,
                // any later ones with an empty stack, so no temporary deck is left behind.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack is = player.getInventory().getItem(i);
                    if (is.isEmpty() || !is.has(DataComponents.CUSTOM_DATA)) continue;
                    CustomData cd = is.get(DataComponents.CUSTOM_DATA);
                    if (cd != null && cd.copyTag().getBoolean("generic_henshin_temp")) {
                        player.getInventory().setItem(i, moved);
                        moved = ItemStack.EMPTY;
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("RyukiHenshin: restoreOffHand failed: {}", t.toString());
        }
    }

    /** 尝试龙骑变身。 */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isRyukiBelt(belt)) return false;
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("ryuki").animationId());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1f, 1f);

        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        // startTick is the player's own tickCount, so tick measures elapsed time against the same
        // counter.
        HenshinState st = new HenshinState(isInitial, belt, formId, serial, player.tickCount);

        ItemStack prop = henshinProp(belt);
        // The deck goes in the off hand only when the belt maps to one and the main hand does not
        // already hold that item; the custom-data tag lets restoreOffHand find the copy later.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            st.selectedSlot = -1;
            st.prevOffHand = player.getItemBySlot(EquipmentSlot.OFFHAND).copy();
            ItemStack tmp = prop.copy();
            CompoundTag t = new CompoundTag();
            t.putBoolean("generic_henshin_temp", true);
            tmp.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            player.setItemSlot(EquipmentSlot.OFFHAND, tmp);
        }

        ACTIVE.put(player.getUUID(), st);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("RyukiHenshin: {} started henshin, lock {}t, initial={}",
                player.getName().getString(),
                HenshinTimingConfig.rider("ryuki").lockTicks(), isInitial);
        }
        return true;
    }

    /** 每 tick 推进。 */
    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState st = ACTIVE.get(uuid);
        if (st == null) return;
        if (!player.isAlive()) {
            restoreOffHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }
        int elapsed = player.tickCount - st.startTick;
        // hurtMarked makes the server send the zeroed velocity to the client, so the player stays
        // in place for the whole lock.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        if (!st.armorSummoned && elapsed >= HenshinTimingConfig.rider("ryuki").armorAppearTick()) {
            st.armorSummoned = true;
            finishHenshin(player, st);
        }

        // If finishHenshin already aborted, this repeat cleanup is harmless: offHandRestored
        // blocks a second restore and the remove does nothing.
        if (elapsed >= HenshinTimingConfig.rider("ryuki").lockTicks()) {
            restoreOffHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Drops the state only; unlike the other exits it does not restore the off hand or send the
     * stop-animation packet.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /**
     * The belt must still be the same item that started the henshin, or the henshin is cancelled
     * at once.
     */
    private static void finishHenshin(ServerPlayer player, HenshinState st) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isRyukiBelt(belt) || !belt.is(st.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("RyukiHenshin: belt removed during henshin, abort");
            restoreOffHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1f, 1f);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 0.6, 0.5, 0.05);
        }
        // An initial henshin summons new armor and marks the belt used; otherwise armor is
        // equipped from the inventory. On error the message is sent and no weapon is given, but
        // the lock still runs until lockTicks.
        if (st.isInitial) {
            Component err = ArmorService.summonArmor(player, belt.getItem());
            if (err != null) { player.sendSystemMessage(err); return; }
            KrcCompat.markBeltUsed(belt);
        } else {
            Component err = ArmorService.equipFromInventory(player, belt.getItem());
            if (err != null) { player.sendSystemMessage(err); return; }
        }

        WeaponService.giveFormWeapon(player, st.serial, st.formId);
        PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("RyukiHenshin: {} finished, armor summoned",
                player.getName().getString());
        }
    }

    /**
     * Uses the last form saved for this player and belt serial; otherwise the belt's first base
     * form; otherwise an empty id.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String lastForm = HenshinConfig.lastForm(player.getUUID(), serial);
        if (lastForm != null && !lastForm.isEmpty()) return lastForm;
        List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseFormIds.isEmpty() ? "" : baseFormIds.get(0);
    }

    /**
     * Sent to every player in the same dimension, including the player; nothing is sent if the
     * level is not a ServerLevel.
     */
    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
