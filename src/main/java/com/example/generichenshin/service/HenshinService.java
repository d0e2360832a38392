/*
 * Runs a rider transformation on the server, driven by the belt in the player's feet slot.
 * transform either undoes an existing transformation or starts one: each dedicated controller is
 * offered the henshin in a fixed order, and if none claims it, the rider's timing config either
 * finishes at once or stores a Timed entry that onPlayerTick advances until the armor appears and
 * the lock ends. Form switching and weapon saving read the belt serial and the last form stored in
 * HenshinConfig. sendState pushes the resulting form list to the client. The three per-player maps
 * are keyed by UUID and cleared on logout.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.blade.BladeHenshinController;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.decade.DecadeHenshinController;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.faiz.FaizHenshinController;
import com.example.generichenshin.ichigo.IchigoHenshinController;
import com.example.generichenshin.kabuto.KabutoHenshinController;
import com.example.generichenshin.network.ClientStatePacket;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.ryuki.RyukiHenshinController;
import com.example.generichenshin.zio.ZioHenshinController;
import com.example.generichenshin.zio.ZioKickController;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 变身总入口：变身键（专属控制器 / 按时序配置的通用演出 / 立即变身）、解除变身、
 * 保存武器、形态切换，以及每 tick 推进各控制器、同步客户端状态。
 */
public final class HenshinService {

    /** 通用定时变身（时序配置里有锁定时长的骑士，如空我、亚极陀）。 */
    private static final class Timed {
        /**
         * True when KRC had not yet marked the belt as used, so finishHenshin summons new armor
         * instead of equipping it from the inventory.
         */
        final boolean isInitial;
        /**
         * The belt serial captured at start. finishHenshin compares it with the currently worn
         * belt and gives nothing if they differ.
         */
        final String serial;
        final String formId;
        /**
         * The player.tickCount at which the lock began; tickTimed measures age as tickCount minus
         * this value.
         */
        final int startTick;
        final HenshinTimingConfig.RiderTiming timing;
        /**
         * Set as soon as the armor step fires, so finishHenshin runs at most once per Timed entry
         * even though the age check stays true on later ticks.
         */
        boolean armorSummoned;

        Timed(boolean isInitial, String serial, String formId, int startTick, HenshinTimingConfig.RiderTiming timing) {
            this.isInitial = isInitial;
            this.serial = serial;
            this.formId = formId;
            this.startTick = startTick;
            this.timing = timing;
        }
    }

    /**
     * Holds at most one pending timed henshin per player. While an entry exists, isHenshinActive
     * reports true, so further transform presses are ignored.
     */
    private static final Map<UUID, Timed> TIMED = new ConcurrentHashMap<>();
    /** 上次切换形态的 tick（连按保护）。 */
    private static final Map<UUID, Integer> LAST_SWITCH = new ConcurrentHashMap<>();
    /** 上次同步给客户端的 "形态列表|当前形态"。 */
    private static final Map<UUID, String> SYNCED = new ConcurrentHashMap<>();

    private HenshinService() {}

    // ---- 变身键 ----------------------------------------------------------

    public static Component transform(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isBelt(belt)) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        // The penalty check comes before the active and transformed checks, so a locked player can
        // neither start nor undo through this key.
        if (PenaltyService.isEquipLocked(player)) {
            return Component.translatable("message.generic_henshin.penalty_equip_lock");
        }
        // A null return sends no message, so pressing the key during an ongoing henshin sequence
        // does nothing instead of undoing it.
        if (isHenshinActive(player.getUUID())) {
            return null;
        }
        // The key toggles: if KRC reports the player as already transformed, the press undoes the
        // henshin.
        if (KrcCompat.isTransformed(player)) {
            return undoHenshin(player);
        }
        // The henshin counts as initial when KRC has not marked this belt as used; in that case
        // armor is summoned rather than taken from the inventory.
        return startHenshin(player, belt, !KrcCompat.isBeltUsed(belt));
    }

    private static Component startHenshin(ServerPlayer player, ItemStack belt, boolean isInitial) {
        UUID uuid = player.getUUID();
        String serial = KrcCompat.ensureBeltSerial(belt);
        // The form is resolved and recorded before any controller runs, so both dedicated and
        // generic henshins store the same last form for this serial.
        String formId = currentFormId(player, belt);
        // An empty id means the belt has neither a saved form nor a base form, and nothing is
        // recorded.
        if (!formId.isEmpty()) {
            HenshinConfig.setLastForm(uuid, serial, formId);
            HenshinConfig.rememberForm(uuid, formId);
        }
        // The controllers are tried in this fixed order, and || stops at the first one that
        // returns true. That controller owns the henshin and the generic path below is skipped.
        if (ZioHenshinController.tryHenshin(player, isInitial)
                || DecadeHenshinController.tryHenshin(player, isInitial)
                || KabutoHenshinController.tryHenshin(player, isInitial)
                || FaizHenshinController.tryHenshin(player, isInitial)
                || RyukiHenshinController.tryHenshin(player, isInitial)
                || BladeHenshinController.tryHenshin(player, isInitial)
                || IchigoHenshinController.tryHenshin(player, isInitial)) {
            return null;
        }
        String rider = KrcCompat.getRiderName(belt.getItem());
        // A belt whose rider name cannot be resolved looks up its timing under the empty string.
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider(rider == null ? "" : rider);
        // A zero or negative lock means an immediate transformation with no animation, sound or
        // Timed entry. Any armor error is returned to the caller.
        if (timing.lockTicks() <= 0) {
            return finishHenshin(player, isInitial, serial, formId);
        }
        if (player.level() instanceof ServerLevel level) {
            // The animation is sent to every player in the dimension so that others see it too,
            // not only the transforming player.
            PacketDistributor.sendToPlayersInDimension(level, new PlayerAnimationPacket(player.getId(), timing.animationId()));
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);
        // From here on tickTimed drives the sequence. For example, a henshin started at tick 100
        // with armorAppearTick 20 and lockTicks 40 gets its armor at tick 120 and is released at
        // tick 140.
        TIMED.put(uuid, new Timed(isInitial, serial, formId, player.tickCount, timing));
        return null;
    }

    /** 装甲（首次召唤并标记腰带，之后从物品栏穿上）+ 形态武器 + 变身台词；失败返回提示。 */
    private static Component finishHenshin(ServerPlayer player, boolean isInitial, String serial, String formId) {
        // The belt is read again because a timed henshin reaches this point many ticks after it
        // started. If the belt was removed or swapped for one with another serial, this returns
        // null and nothing is granted.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isBelt(belt) || !Objects.equals(serial, KrcCompat.ensureBeltSerial(belt))) {
            return null;
        }
        Component err = isInitial
                ? ArmorService.summonArmor(player, belt.getItem())
                : ArmorService.equipFromInventory(player, belt.getItem());
        // On an armor error the belt is not marked as used and no weapon is given, so the next
        // attempt still counts as initial.
        if (err != null) {
            return err;
        }
        if (isInitial) {
            KrcCompat.markBeltUsed(belt);
        }
        // The form weapon is given only after the armor step succeeds.
        WeaponService.giveFormWeapon(player, serial, formId);
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    private static void tickTimed(ServerPlayer player) {
        Timed state = TIMED.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Age is counted in the player's own ticks since startTick.
        int age = player.tickCount - state.startTick;
        if (player.isAlive()) {
            // While the player is alive, motion is zeroed on every tick. hurtMarked makes the
            // server send the new velocity to the client, which keeps the player pinned in place.
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            // Fires the first time age reaches armorAppearTick; the armorSummoned flag keeps it
            // from firing again.
            if (!state.armorSummoned && age >= state.timing.armorAppearTick()) {
                state.armorSummoned = true;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
                if (player.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
                }
                // A tick cannot return a message, so armor errors are sent to the player's chat
                // instead.
                Component err = finishHenshin(player, state.isInitial, state.serial, state.formId);
                if (err != null) {
                    player.sendSystemMessage(err);
                }
            }
        }
        // Death ends the lock early. The entry is removed and the animation is stopped for
        // everyone, even if the armor step never ran.
        if (!player.isAlive() || age >= state.timing.lockTicks()) {
            TIMED.remove(player.getUUID());
            stopAnimation(player);
        }
    }

    /** 解除变身：临时道具还原、形态武器收回、装甲放回物品栏。吃瘪也走这里。 */
    public static Component undoHenshin(ServerPlayer player) {
        // This check must come before stopHenshins, which clears every controller and TIMED. After
        // that, isHenshinActive would be false and the stop packet would not be sent.
        if (isHenshinActive(player.getUUID())) {
            stopAnimation(player);
        }
        stopHenshins(player);
        WeaponService.takeBackFormWeapons(player);
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Without a belt, weapons are still collected but the armor step is skipped, and the
        // undone message is still returned.
        if (isBelt(belt)) {
            // An armor error returns early, after controllers and form weapons have already been
            // cleared.
            Component err = ArmorService.removeArmor(player, belt.getItem());
            if (err != null) {
                return err;
            }
        }
        return Component.translatable("message.generic_henshin.henshin_undone");
    }

    private static boolean isHenshinActive(UUID uuid) {
        // A pending Timed entry or any controller that reports an active henshin counts as active.
        return TIMED.containsKey(uuid)
                || ZioHenshinController.isActive(uuid) || DecadeHenshinController.isActive(uuid)
                || KabutoHenshinController.isActive(uuid) || FaizHenshinController.isActive(uuid)
                || RyukiHenshinController.isActive(uuid) || BladeHenshinController.isActive(uuid)
                || IchigoHenshinController.isActive(uuid);
    }

    /** 还原各控制器的临时道具并清掉进行中的变身。 */
    private static void stopHenshins(ServerPlayer player) {
        // Held items are restored first, and only then do the clear calls reset each controller's
        // per-player state.
        KabutoHenshinController.restoreMainHand(player);
        DecadeHenshinController.restoreMainHand(player);
        FaizHenshinController.restoreMainHand(player);
        RyukiHenshinController.restoreOffHand(player);
        BladeHenshinController.restoreOffHand(player);
        UUID uuid = player.getUUID();
        ZioHenshinController.clear(uuid);
        DecadeHenshinController.clear(uuid);
        KabutoHenshinController.clear(uuid);
        FaizHenshinController.clear(uuid);
        RyukiHenshinController.clear(uuid);
        BladeHenshinController.clear(uuid);
        IchigoHenshinController.clear(uuid);
        // Removing the Timed entry also stops tickTimed from firing the armor step later.
        TIMED.remove(uuid);
    }

    private static void stopAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level, new StopPlayerAnimationPacket(player.getId()));
        }
    }

    // ---- 保存武器 --------------------------------------------------------

    public static Component saveWeapons(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isBelt(belt)) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        if (!KrcCompat.isTransformed(player)) {
            return Component.translatable("message.generic_henshin.not_transformed");
        }
        // Weapons are saved under the belt serial and the current form, which is the same key
        // giveFormWeapon reads on the next henshin in that form.
        return WeaponService.saveHeldWeapons(player, KrcCompat.ensureBeltSerial(belt), currentFormId(player, belt));
    }

    // ---- 形态切换 --------------------------------------------------------

    public static void handleSwitchRequest(ServerPlayer player, String formId) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Client-sent ids are validated here: with no belt, or with an id outside the switchable
        // list, the request is silently ignored.
        if (!isBelt(belt) || !switchableForms(player, belt).contains(formId)) {
            return;
        }
        UUID uuid = player.getUUID();
        Integer last = LAST_SWITCH.get(uuid);
        // The cooldown uses the server tick counter. For example, with a 20-tick cooldown and a
        // last switch at tick 500, a request at tick 510 is refused and one at tick 520 is
        // accepted.
        if (last != null && player.server.getTickCount() - last < HenshinConfig.getSwitchCooldownTicks()) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.switch_cooldown"), true);
            return;
        }
        // The timestamp is updated only on an accepted switch, so refused presses do not extend
        // the cooldown.
        LAST_SWITCH.put(uuid, player.server.getTickCount());
        // The new form item is written into belt slot 1, and the last form stored for this serial
        // is updated to match.
        KrcCompat.setFormItem(belt, 1, BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId)));
        HenshinConfig.setLastForm(uuid, KrcCompat.ensureBeltSerial(belt), formId);
        player.displayClientMessage(Component.translatable("message.generic_henshin.form_switched", formId), true);
        // If the player is already transformed, the old form weapons are collected and the henshin
        // is rerun as non-initial, so armor comes from the inventory and the new form's weapons
        // are given.
        if (KrcCompat.isTransformed(player)) {
            WeaponService.takeBackFormWeapons(player);
            Component err = startHenshin(player, belt, false);
            if (err != null) {
                player.sendSystemMessage(err);
            }
        }
        // The state is always sent, so the client preview shows the new current form at once.
        syncClientState(player);
    }

    /** 可切换列表中当前形态的下一个（/generic_henshin next）；无腰带或无形态 → null。 */
    public static String nextFormId(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isBelt(belt)) {
            return null;
        }
        List<String> forms = switchableForms(player, belt);
        if (forms.isEmpty()) {
            return null;
        }
        // indexOf returns -1 when the current form is not in the list, so the result is
        // (−1+1)%size, the first form. From the last entry the index wraps around; for example,
        // with three forms and the current one at index 2, (2+1)%3 = 0.
        return forms.get((forms.indexOf(currentFormId(player, belt)) + 1) % forms.size());
    }

    /** 腰带基础形态 + 已记忆且适配该腰带的形态。 */
    private static List<String> switchableForms(ServerPlayer player, ItemStack belt) {
        // Base forms come first in belt order, followed by remembered forms in stored order, with
        // duplicates skipped. This order is the cycle that nextFormId follows.
        List<String> forms = new ArrayList<>(KrcCompat.getBeltBaseFormIds(belt.getItem()));
        for (String form : HenshinConfig.rememberedForms(player.getUUID())) {
            if (!forms.contains(form)
                    && KrcCompat.isFormForBelt(BuiltInRegistries.ITEM.get(ResourceLocation.parse(form)), belt.getItem())) {
                forms.add(form);
            }
        }
        return forms;
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // A non-empty saved form for this belt serial takes priority. Otherwise the first base
        // form is used, or an empty string when the belt has none.
        String saved = HenshinConfig.lastForm(player.getUUID(), KrcCompat.ensureBeltSerial(belt));
        if (saved != null && !saved.isEmpty()) {
            return saved;
        }
        List<String> bases = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return bases.isEmpty() ? "" : bases.get(0);
    }

    private static boolean isBelt(ItemStack stack) {
        // The empty-stack test comes first, so KRC initialization and the belt lookup are not
        // reached for an empty slot.
        return !stack.isEmpty() && KrcCompat.ensureInit() && KrcCompat.isBelt(stack.getItem());
    }

    // ---- 客户端状态 ------------------------------------------------------

    /** 把踢技模式、可切换形态、当前形态发给客户端。 */
    public static void syncClientState(ServerPlayer player) {
        sendState(player, true);
    }

    private static void sendState(ServerPlayer player, boolean always) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        boolean hasBelt = isBelt(belt);
        List<String> forms = hasBelt ? switchableForms(player, belt) : List.of();
        String current = hasBelt ? currentFormId(player, belt) : "";
        // The key is forms.toString(), then "|", then the current id, for example "[a:x,
        // a:y]|a:y". Kick mode is not part of the key.
        String state = forms + "|" + current;
        // put stores the new value and returns the old one, so the map is updated either way. A
        // packet goes out only when the key changed or always is true, which limits the per-tick
        // call to real changes.
        if (!state.equals(SYNCED.put(player.getUUID(), state)) || always) {
            PacketDistributor.sendToPlayer(player,
                    new ClientStatePacket(HenshinConfig.kickMode(player.getUUID()), forms, current));
        }
    }

    /** KRC 自己把形态放上腰带（使用形态道具）时记下该形态。 */
    private static void trackBeltForm(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isBelt(belt)) {
            return;
        }
        List<String> bases = KrcCompat.getBeltBaseFormIds(belt.getItem());
        String form = null;
        // Scans belt slots 0 to 5 and stops at the first form item that is neither null, empty nor
        // a base form; that item is taken as a form KRC placed on the belt.
        for (int i = 0; i < 6 && form == null; i++) {
            String slot = KrcCompat.getFormItemId(belt, i);
            if (slot != null && !slot.isEmpty() && !bases.contains(slot)) {
                form = slot;
            }
        }
        boolean base = form == null;
        if (base) {
            // 形态道具把基础形态放回腰带
            form = KrcCompat.getFormItemId(belt, 1);
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        // Nothing is written when the form is already the stored last form, so this per-tick call
        // does not rewrite HenshinConfig on every tick.
        if (form == null || form.isEmpty() || form.equals(HenshinConfig.lastForm(player.getUUID(), serial))) {
            return;
        }
        // Only non-base forms are added to the remembered list; base forms are always switchable
        // through getBeltBaseFormIds.
        if (!base) {
            HenshinConfig.rememberForm(player.getUUID(), form);
        }
        HenshinConfig.setLastForm(player.getUUID(), serial, form);
    }

    // ---- 事件 ------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The world directory is set before the migration and loads, so each server start reads
        // that world's data.
        HenshinConfig.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        HenshinConfig.migrateWorldDataOnce();
        HenshinConfig.loadSettings();
        HenshinConfig.loadWeaponMappings();
        HenshinConfig.loadRememberedForms();
        HenshinConfig.loadFormWeapons();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The event also fires for client-side players; only server players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // All controllers and timed henshins advance before trackBeltForm and sendState, so form
        // changes made this tick are synced to the client on the same tick.
        ZioHenshinController.tick(player);
        DecadeHenshinController.tick(player);
        KabutoHenshinController.tick(player);
        FaizHenshinController.tick(player);
        RyukiHenshinController.tick(player);
        BladeHenshinController.tick(player);
        IchigoHenshinController.tick(player);
        tickTimed(player);
        ZioTimeStopService.tick(player);
        trackBeltForm(player);
        sendState(player, false);

        // Math.max(1, …) keeps a zero or negative interval from causing a modulo by zero. For
        // example, an interval of 40 clears the effects on ticks 0, 40, 80 and so on.
        if (HenshinConfig.isRemoveFormLockEnabled()
                && player.tickCount % Math.max(1, HenshinConfig.getRemoveFormLockClearIntervalTicks()) == 0) {
            player.removeEffect(EffectCore.FORM_LOCK);
            player.removeEffect(EffectCore.FORM_TIMEOUT);
        }
        if (HenshinConfig.isReplaceFlyWithGlideEnabled()) {
            // Flying is swapped for glide with the same remaining duration and amplifier.
            MobEffectInstance fly = player.getEffect(EffectCore.FLYING);
            if (fly != null) {
                player.removeEffect(EffectCore.FLYING);
                player.addEffect(new MobEffectInstance(EffectCore.GLIDE, fly.getDuration(), fly.getAmplifier()));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login always sends the full state, so the client starts with the current kick mode
            // and form data.
            syncClientState(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID uuid = player.getUUID();
        // Clears the per-player state in this class and in the other services on logout.
        // stopHenshins also restores the items the controllers swapped.
        stopHenshins(player);
        ZioTimeStopService.clear(uuid);
        MightyCombatService.clear(uuid);
        MobCombatAnimationService.clear(uuid);
        ZioKickController.clear(uuid);
        DecadeKickController.clear(uuid);
        LAST_SWITCH.remove(uuid);
        SYNCED.remove(uuid);
    }
}
