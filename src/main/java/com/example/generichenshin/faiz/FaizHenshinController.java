/*
 * Runs a timed, per-player Faiz transformation on the server. tryHenshin checks the belt worn on
 * the feet, starts the client animation and first sound, and records a HenshinState in ACTIVE; the
 * caller must then invoke tick once per server tick for that player. Each tick pins the player in
 * place, plays the remaining sounds on schedule, calls finishHenshin once to summon or equip
 * armour and hand out the form weapon, and ends the session when the lock time elapses.
 * restoreMainHand undoes the temporary prop swap at most once per session, whichever path ends it.
 */
package com.example.generichenshin.faiz;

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
import net.minecraft.sounds.SoundEvent;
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
 * Faiz 变身控制器
 *
 * <p>变身期间锁定玩家移动，按时间轴播放 KRC 音效，主手临时换成变身道具，
 * 到达指定 tick 时召唤/装备盔甲并发放武器，锁定结束后恢复主手。
 */
@SuppressWarnings("null")
public final class FaizHenshinController {

    /**
     * Holds one session per player UUID; being present means that player is mid-transformation.
     * The concurrent map keeps isActive and clear usable while tick is updating it.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Cached on first use; it stays ItemStack.EMPTY when the prop item isn't registered, and then
     * no hand swap ever happens.
     */
    private static volatile ItemStack HENSHIN_PROP;
    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    private FaizHenshinController() {}

    @SuppressWarnings("null")
    private static ItemStack henshinProp() {
        // The flag is set before the lookup, so a failed lookup is never retried and the EMPTY
        // result is kept.
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", "faiz_phone"));
            HENSHIN_PROP = (item != null && item != Items.AIR)
                ? new ItemStack(item)
                : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /** 恢复主手物品并清除背包中的临时变身道具 */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            if (state == null) return;
            // Guards against a second run, since finishHenshin and the end of the lock or a death
            // can each call this for the same session.
            if (state.mainHandRestored) return;
            state.mainHandRestored = true;
            var moved = ItemStack.EMPTY;
            if (state.mainHandSwapped) {
                // 变身中交换过双手：原槽位里是原 offhand 物品，放回临时道具所在的格子
                var inSlot = player.getInventory().getItem(state.selectedSlot);
                var inSlotData = inSlot.get(DataComponents.CUSTOM_DATA);
                // Keeps whatever now sits in the slot, unless it is the tagged temp prop, so the
                // scan below can put it where the prop ended up.
                if (inSlotData == null || !inSlotData.copyTag().getBoolean("generic_henshin_temp")) moved = inSlot;
                // Falls back to writing the main-hand equipment slot if writing by slot index
                // throws.
                try { player.getInventory().setItem(state.selectedSlot, state.prevMainHand); }
                catch (Throwable ignored) { player.setItemSlot(EquipmentSlot.MAINHAND, state.prevMainHand); }
            }
            try {
                // Scans every container slot for items tagged as the temp prop. The first one
                // found receives the displaced item and any later ones are emptied. When no swap
                // happened, moved is empty and tagged items are simply cleared.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    var s = player.getInventory().getItem(i);
                    if (!s.isEmpty() && s.has(DataComponents.CUSTOM_DATA)) {
                        var tag = s.get(DataComponents.CUSTOM_DATA).copyTag();
                        if (tag.getBoolean("generic_henshin_temp")) {
                            player.getInventory().setItem(i, moved);
                            moved = ItemStack.EMPTY;
                        }
                    }
                }
            } catch (Throwable ignored) { }
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("FaizHenshin: restoreMainHand failed: {}", e.toString());
        }
    }

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        // Returns false, so the caller can fall back, when the compat layer is unavailable, no
        // belt is worn, or the belt's rider name does not contain "faiz" in any letter case.
        if (!KrcCompat.ensureInit()) return false;

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = KrcCompat.getRiderName(belt.getItem());
        if (riderName == null || !riderName.toLowerCase().contains("faiz")) return false;

        UUID uuid = player.getUUID();
        // Returns true without restarting, so a repeated trigger during an active session neither
        // resets the timeline nor swaps the hand twice.
        if (ACTIVE.containsKey(uuid)) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("faiz").animationId());
        playKrcSound(player, "faiz_key1");

        String serial = KrcCompat.ensureBeltSerial(belt);
        // The form and serial are captured now, so the weapon given later matches the belt as it
        // was at the start.
        String formId = currentFormId(player, belt);

        HenshinState state = new HenshinState(isInitial, belt, formId, serial, player.tickCount);
        // Stage 1 marks faiz_key1 as already played; tick then raises the stage one step per
        // sound.
        state.soundStage = 1;

        ItemStack prop = henshinProp();
        // Skips the swap if the player already holds the prop item, so prevMainHand is never
        // overwritten with the prop itself.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            state.selectedSlot = player.getInventory().selected;
            state.mainHandSwapped = true;
            ItemStack tmp = prop.copy();
            CompoundTag tag = new CompoundTag();
            // The custom-data flag is how restoreMainHand tells the temporary copy apart from a
            // real prop the player owns.
            tag.putBoolean("generic_henshin_temp", true);
            tmp.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, tmp);
        }

        // Stored only after the swap fields are filled, so any restore triggered through the map
        // sees a complete state.
        ACTIVE.put(uuid, state);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: {} started henshin, lock {}t, initial={}",
                player.getName().getString(),
                HenshinTimingConfig.rider("faiz").lockTicks(), isInitial);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player's session is torn down at once: the hand is restored, the state is dropped
        // and the animation is stopped on all clients.
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;

        // Zeroing velocity each tick and setting hurtMarked makes the server send the new motion
        // to the client, which is what holds the player in place.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // Each step fires once, when elapsed reaches its threshold of 6, 12, 20, 40 or 65 ticks.
        // Because the stages are checked in order within one tick, a jump from elapsed 5 to 13
        // plays key2 and then key3 together.
        if (state.soundStage < 2 && elapsed >= 6)  { playKrcSound(player, "faiz_key2"); state.soundStage = 2; }
        if (state.soundStage < 3 && elapsed >= 12) { playKrcSound(player, "faiz_key3"); state.soundStage = 3; }
        if (state.soundStage < 4 && elapsed >= 20) { playKrcSound(player, "faiz_standing_by"); state.soundStage = 4; }
        if (state.soundStage < 5 && elapsed >= 40) { playKrcSound(player, "faiz_henshin"); state.soundStage = 5; }
        if (state.soundStage < 6 && elapsed >= 65) { playKrcSound(player, "faiz_complete"); state.soundStage = 6; }

        // armorSummoned is set before the call, so finishHenshin runs at most once per session
        // even when it returns early.
        if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("faiz").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Checked after the armour step, so when armorAppearTick equals lockTicks the armour is
        // still granted before the session ends.
        if (elapsed >= HenshinTimingConfig.rider("faiz").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }
    /**
     * Only drops the state; it doesn't restore the hand or stop the animation.
     */
    public static void clear(UUID uuid) { ACTIVE.remove(uuid); }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Aborts if the feet slot no longer holds a belt of the same item type the session started
        // with.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem()) || !belt.is(state.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.CONDUIT_ACTIVATE,
            SoundSource.PLAYERS, 1.0F, 1.0F);

        // Forty glow particles are spread around a point one block above the player's feet.
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 0.6, 0.5, 0.05);
        }

        // The first transformation summons new armour and marks the belt as used only on success.
        // Later ones equip matching armour already in the inventory. A non-null message means
        // failure: the player is told why, and no weapon or line follows.
        if (state.isInitial) {
            Component msg = ArmorService.summonArmor(player, belt.getItem());
            if (msg != null) {
                player.sendSystemMessage(msg);
                return;
            }
            KrcCompat.markBeltUsed(belt);
        } else {
            restoreMainHand(player); // 先还原主手：手里可能是本骑士的装甲
            Component msg = ArmorService.equipFromInventory(player, belt.getItem());
            if (msg != null) {
                player.sendSystemMessage(msg);
                return;
            }
        }

        // Uses the serial and form fixed in tryHenshin, not a fresh lookup.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);

        PenaltyService.maybePlayTransformLine(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        // A form remembered for this player and belt serial wins. Otherwise the belt's first base
        // form is used, or "" if it lists none.
        String remembered = HenshinConfig.lastForm(player.getUUID(), serial);
        if (remembered != null && !remembered.isEmpty()) return remembered;
        List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return forms.isEmpty() ? "" : forms.get(0);
    }

    private static void playKrcSound(ServerPlayer player, String krcSoundKey) {
        // A null player argument sends the sound to everyone nearby, the transforming player
        // included; the event is built from the kamenridercraft namespace key.
        player.level().playSound(null,
            player.getX(), player.getY(), player.getZ(),
            SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", krcSoundKey)),
            SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Sent to every player in the dimension, so all clients see the animation; the
            // matching stop packet reaches the same audience.
            PacketDistributor.sendToPlayersInDimension(serverLevel,
                new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel,
                new StopPlayerAnimationPacket(player.getId()));
        }
    }

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        /**
         * Server tick count at start; all timeline thresholds are measured from this value.
         */
        final int startTick;
        boolean armorSummoned;
        int soundStage;
        ItemStack prevMainHand = ItemStack.EMPTY;
        /**
         * The hotbar index that was selected when the prop replaced the main hand; restoreMainHand
         * writes prevMainHand back to this slot.
         */
        int selectedSlot;
        boolean mainHandSwapped;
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
}
