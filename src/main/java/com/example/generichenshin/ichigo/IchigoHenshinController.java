/*
 * Runs a timed, server-side transformation sequence for a player whose feet-slot belt reports a
 * rider name containing "ichigo". tryHenshin checks the belt, broadcasts the animation and records
 * a per-player state in ACTIVE keyed by UUID. tick must then be called every server tick for that
 * player: it uses the state's start tick to freeze, launch and then hover the player. At the
 * configured armour tick, finishHenshin checks the belt again, summons or equips armour and hands
 * out the form weapon. At the configured lock length the state is dropped and the animation
 * stopped, while isActive and clear let other code query or discard the state.
 */
package com.example.generichenshin.ichigo;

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
 * 一号专属变身演出：前 {@link #JUMP_START_TICK}t 定身，随后起跳并悬浮至 {@link #HOVER_END_TICK}t；
 * 装甲出现时刻与锁定时长取自 {@link HenshinTimingConfig}。
 */
public final class IchigoHenshinController {

    /**
     * Ages count ticks from startTick: with these values the player is held still for ages 0 to
     * 59, pushed up at 60 to 62, and kept rising slowly for 63 to 77.
     */
    private static final int JUMP_START_TICK = 60;
    private static final int HOVER_END_TICK = 78;
    private static final double JUMP_VELOCITY = 0.45;
    private static final double HOVER_VELOCITY = 0.03;

    /**
     * One entry per player UUID; tryHenshin only adds an entry when none exists, so each player
     * has one sequence at a time.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        /**
         * Set before finishHenshin runs, so the armour step happens once per state even though
         * later ticks stay past the threshold.
         */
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

    private IchigoHenshinController() {}

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) {
            return false;
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return false;
        }
        String rider = KrcCompat.getRiderName(feet.getItem());
        // The rider name is lower-cased before matching, so "ichigo" in any letter case passes.
        if (rider == null || !rider.toLowerCase().contains("ichigo")) {
            return false;
        }
        // A repeated request while a sequence runs reports success without restarting the timer or
        // the animation.
        if (ACTIVE.containsKey(player.getUUID())) {
            return true;
        }

        playHenshinAnimation(player, HenshinTimingConfig.rider("ichigo").animationId());
        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(player, feet);
        // startTick comes from the player's own tick counter, so age in tick is measured in this
        // player's ticks; the belt stack is kept for the item-type check in finishHenshin.
        ACTIVE.put(player.getUUID(), new HenshinState(isInitial, feet, formId, serial, player.tickCount));
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("IchigoHenshin: {} started, armor@{}t lock@{}t",
                player.getName().getString(), HenshinTimingConfig.rider("ichigo").armorAppearTick(),
                HenshinTimingConfig.rider("ichigo").lockTicks());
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
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }
        int age = player.tickCount - state.startTick;

        if (age < JUMP_START_TICK) {
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
            // Setting hurtMarked makes the server send the new velocity to the client, which
            // otherwise keeps its own movement.
            player.hurtMarked = true;
        } else if (age <= JUMP_START_TICK + 2) {
            // Three ticks of upward push, because ages 60, 61 and 62 all satisfy age <= 62.
            player.setDeltaMovement(0.0D, JUMP_VELOCITY, 0.0D);
            player.hurtMarked = true;
        } else if (age < HOVER_END_TICK) {
            Vec3 movement = player.getDeltaMovement();
            // Only lifts the player when they would rise slower than 0.03 or fall, so faster
            // upward motion left from the jump is kept.
            if (movement.y < HOVER_VELOCITY) {
                player.setDeltaMovement(0.0D, HOVER_VELOCITY, 0.0D);
                player.hurtMarked = true;
            }
        }

        // Checked before the lock so that when both thresholds fall on the same tick the armour is
        // still given before the state is dropped.
        if (!state.armorSummoned && age >= HenshinTimingConfig.rider("ichigo").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }
        // If lockTicks is below 78, the hover phase ends early because no state is left to drive
        // it.
        if (age >= HenshinTimingConfig.rider("ichigo").lockTicks()) {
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

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Only the item type is compared, so another stack of the same belt item passes; otherwise
        // the sequence ends here with no armour.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || !feet.is(state.belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("IchigoHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        Level level = player.level();
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0D, player.getZ(), 40, 0.5D, 0.6D, 0.5D, 0.05D);
        }

        Component armorOutcome;
        if (state.isInitial) {
            armorOutcome = ArmorService.summonArmor(player, feet.getItem());
            // A non-null component is a message for the player and ends the step before the belt
            // is marked used or any weapon is given; the state stays until the lock ends.
            if (armorOutcome != null) {
                player.sendSystemMessage(armorOutcome);
                return;
            }
            KrcCompat.markBeltUsed(feet);
        } else {
            armorOutcome = ArmorService.equipFromInventory(player, feet.getItem());
            if (armorOutcome != null) {
                player.sendSystemMessage(armorOutcome);
                return;
            }
        }
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String remembered = HenshinConfig.lastForm(player.getUUID(), serial);
        // A form remembered for this player and belt serial wins; otherwise the belt's first base
        // form is used, or an empty id when it has none.
        if (remembered != null && !remembered.isEmpty()) {
            return remembered;
        }
        List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return forms == null || forms.isEmpty() ? "" : forms.get(0);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        // No packet is sent when the configured animation id is missing or empty.
        if (animationId == null || animationId.isEmpty()) {
            return;
        }
        Level level = player.level();
        if (level instanceof ServerLevel serverLevel) {
            // Sent to every player in the same dimension, so onlookers see the animation too.
            PacketDistributor.sendToPlayersInDimension(serverLevel, new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        Level level = player.level();
        if (level instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel, new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
