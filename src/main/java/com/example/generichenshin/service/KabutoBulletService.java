package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Handles Kabuto-style BULLET time (clock up).
 *
 * With a Kabuto-series belt (or a form whose slot-one ability is clock_up)
 * in the feet slot, KRC's clock_up ability is triggered and a timeclock
 * BULLET action is started, during which the player takes no damage.
 * Entering a Faiz Axel form starts BULLET time automatically.
 */
public final class KabutoBulletService {
    private KabutoBulletService() {}

    public static final int ENERGY_COST = 150;
    public static final int ENERGY_REFUND = 100;
    public static final int COOLDOWN_TICKS = 100;
    /** Bullet time duration in ticks (7 seconds). */
    public static final int BULLET_DURATION_TICKS = 140;
    /** Bullet virtual tickrate. */
    public static final float BULLET_VIRTUAL_TICKRATE = 2.0f;
    /**
     * Faiz Axel form BULLET duration (10 seconds = 200 ticks).
     * Triggered automatically when player transforms to Faiz Axel form
     * (any form containing "axel" in the registry name).
     */
    public static final int FAIZ_AXEL_BULLET_DURATION_TICKS = 200;

    /** Game time at which a player's bullet-time damage protection ends. */
    private static final Map<UUID, Long> BULLET_PROTECT_END = new ConcurrentHashMap<>();
    // Tracks last seen form regName per player for Axel-entry detection
    private static final Map<UUID, String> LAST_FAIZ_AXEL_FORM = new ConcurrentHashMap<>();
    /**
     * Players whose KRC ability cooldown and USED_ABILITY are cleared on the
     * next {@link #onPlayerTick}, after BULLET time has been started.
     */
    private static final Set<UUID> PENDING_COOLDOWN_CLEAR = ConcurrentHashMap.newKeySet();
    
    /** Kabuto-series rider names, matched against the belt's rider name. */
    private static final String[] KABUTO_SERIES_RIDERS = {
        "kabuto", "gatack", "thebee", "drake", "sasword",
        "dark_kabuto", "caucasus", "hercus", "ketaros"
    };

    /**
     * Check if the stack is a Kabuto belt.
     *
     * Primary method (fast): check rider name via KrcCompat.getRiderName().
     * Fallback method (reliable): check registry ID + form regName.
     */
    public static boolean isKabutoBelt(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Primary: check rider name
        try {
            // The three checks are in separate try blocks, so a failure in one falls through to
            // the next check.
            String riderName = KrcCompat.getRiderName(stack.getItem());
            if (riderName != null && riderName.toLowerCase().contains("kabuto")) return true;
        } catch (Throwable e) { /* fallback */ }
        // Fallback: check item registry ID
        try {
            // String.valueOf turns a null key into "null", so itemId is never null here.
            String itemId = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            if (itemId != null && (itemId.toLowerCase().contains("kabuto") || itemId.toLowerCase().contains("zect_buckle")))
                return true;
        } catch (Throwable e) { /* skip */ }
        // Fallback: check form registry name
        try {
            Item formItem = KrcCompat.getFormItem(stack, 1);
            String formId = formItem != null
                ? String.valueOf(BuiltInRegistries.ITEM.getKey(formItem))
                : null;
            return formId != null && formId.toLowerCase().contains("kabuto");
        } catch (Throwable e) { /* skip */ }
        return false;
    }

    /** Check if a form registry name belongs to a Kabuto-series rider. */
    public static boolean isKabutoForm(String formRegName) {
        // This is a substring match, so any form name containing "kabuto" passes.
        return formRegName != null && !formRegName.isEmpty()
                && formRegName.toLowerCase().contains("kabuto");
    }

    /** Check if the belt's rider name matches one of the Kabuto-series riders. */
    public static boolean isKabutoSeriesBelt(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            String riderName = KrcCompat.getRiderName(stack.getItem());
            if (riderName != null && !riderName.isEmpty()) {
                String lower = riderName.toLowerCase();
                for (String rider : KABUTO_SERIES_RIDERS) {
                    // This is a substring match, so any rider name containing one of these entries
                    // counts.
                    if (lower.contains(rider)) return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Whether BULLET time can be used with the player's current feet-slot item:
     * <ul>
     *   <li>Kabuto-series belt → available;</li>
     *   <li>Decade belt → only when the active form is a Kabuto form;</li>
     *   <li>otherwise → only when the active form's slot-one ability is clock_up.</li>
     * </ul>
     */
    public static boolean isBulletAvailable(Player player) {
        if (player == null) return false;
        ItemStack stack = player.getItemBySlot(EquipmentSlot.FEET);
        // A Kabuto-series belt wins outright. A Decade belt is decided only by its form and never
        // reaches the clock_up check.
        if (isKabutoSeriesBelt(stack)) return true;
        if (ZioTimeStopService.isDecadeBelt(stack)) {
            return isKabutoForm(ZioTimeStopService.currentFormId(player, stack));
        }
        return hasClockUpForm(player, stack);
    }

    private static final int clockUpCost = 50;
    /**
     * -1 is the "no reading" marker checked at the settlement step.
     */
    private static volatile double clockUpMeterBefore = -1.0;
    private static volatile boolean clockUpReflectionTried = false;
    private static volatile boolean clockUpReflectionOk = false;
    private static Class<?> riderFormChangeItemClass;
    private static Method slotOneAbilityMethod;

    /**
     * Whether the current form item's slot-one ability is clock_up.
     * Any failure returns false.
     */
    public static boolean hasClockUpForm(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        try {
            if (!ensureClockUpReflection()) return false;

            String formId = ZioTimeStopService.currentFormId(player, stack);
            if (formId == null || formId.isEmpty()) return false;
            Item formItem = formItemById(formId);
            if (formItem == null) return false;
            // For a form item that is not a RiderFormChangeItem, invoke throws, and the catch
            // turns that into false.
            Object name = slotOneAbilityMethod.invoke(formItem);
            // The result is compared via lowercased toString, so an enum or a string in any case
            // matches.
            return name != null && "clock_up".equals(name.toString().toLowerCase());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Item formItemById(String formId) {
        try {
            ResourceLocation key = ResourceLocation.tryParse(formId);
            if (key == null) return null;
            return BuiltInRegistries.ITEM.get(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean ensureClockUpReflection() {
        if (clockUpReflectionTried) return clockUpReflectionOk;
        // This is marked as tried before the lookup, so a missing class or method is warned about
        // once and the cached false is returned afterwards.
        clockUpReflectionTried = true;
        try {
            riderFormChangeItemClass = Class.forName(
                    "com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            slotOneAbilityMethod = riderFormChangeItemClass.getMethod("getSlotOneAbility");
            clockUpReflectionOk = true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clock_up form detection unavailable: {}",
                    t.toString());
            clockUpReflectionOk = false;
        }
        return clockUpReflectionOk;
    }

    /**
     * Try to start BULLET time via KRC's clock_up ability.
     * Returns false when BULLET time is unavailable for the player.
     */
    public static boolean tryBulletTime(ServerPlayer player) {
        try {
            if (!HenshinConfig.isKabutoBulletEnabled()) return false;
            // The duration comes from config; BULLET_DURATION_TICKS is not read here.
            final int bulletDurationTicks = HenshinConfig.getKabutoBulletDurationTicks();
            if (!isBulletAvailable(player)) return false;

            // Validate KRC is transformed
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            if (!TimeclockCompat.isLoaded()) return false;

            // Already in bullet protection
            if (isBulletProtectionActive(player)) return true;

            // Ability still on cooldown: nothing to do.
            if (KrcCompat.getAbilityCooldown(player) > 0) {
                // Returning here leaves the meter untouched, because triggerAbility is never
                // reached.
                return true;
            }

            // Remember the meter before KRC's clock_up spends its cost.
            clockUpMeterBefore = KrcCompat.getAbilityMeter(player);

            // 1. Let KRC run its clock_up ability.
            boolean clockUpRan = KrcCompat.triggerAbility(player, "clock_up");

            // Settle the meter so each use costs exactly clockUpCost,
            // capped at the maximum meter; a refused clock_up costs nothing.
            try {
                if (clockUpRan && clockUpMeterBefore >= 0) {
                    AttributeInstance attr =
                            player.getAttribute(KrcCompat.getAbilityMeterAttribute());
                    if (attr != null) {
                        double maxMeter = KrcCompat.getMaxAbilityMeter(player);
                        // This overrides whatever KRC subtracted, so the net cost is clockUpCost.
                        // For example, 120 before gives 70, and 30 before gives 0.
                        double target = Math.max(0.0, clockUpMeterBefore - clockUpCost);
                        // If maxMeter is zero or less, it is treated as unknown and no cap
                        // applies. Otherwise a meter above the cap is clipped, e.g. 300 before
                        // with a max of 200 gives 200.
                        if (maxMeter > 0 && target > maxMeter) {
                            target = maxMeter;
                        }
                        attr.setBaseValue(target);
                        GenericHenshinMod.LOGGER.info(
                                "GH-Bullet: clock_up cost settled for {} ({} -> {}, configured net cost {})",
                                player.getName().getString(),
                                clockUpMeterBefore,
                                target,
                                clockUpCost);
                    }
                }
            } catch (Throwable e) {
                // best-effort, no-op on failure
            }

            // 2. Only start BULLET time when KRC actually ran clock_up
            //    (USED_ABILITY is set to clock_up).
            String usedAbility = getUsedAbility(player);
            // getUsedAbility returns "" on any reflection failure, so a failed read counts as
            // "clock_up did not run" and no BULLET starts.
            if ("clock_up".equalsIgnoreCase(usedAbility)) {
                if (TimeclockCompat.startBulletTime(player.level(), player,
                        bulletDurationTicks, BULLET_VIRTUAL_TICKRATE)) {

                    // 3. Protect the player from damage until the bullet time ends.
                    long serverTime = player.level().getGameTime();
                    // The window is recorded only when timeclock confirms the start. For example,
                    // at game time 1000 with 140 ticks, damage is blocked until time 1140.
                    BULLET_PROTECT_END.put(player.getUUID(),
                            serverTime + bulletDurationTicks);

                    // 4. Clear the ability cooldown on the next server tick.
                    PENDING_COOLDOWN_CLEAR.add(player.getUUID());

                    GenericHenshinMod.LOGGER.info(
                            "GH-Bullet: triggered for {} (KRC clock_up + timeclock BULLET, duration={}t, pending cooldown clear next tick)",
                            player.getName().getString(),
                            bulletDurationTicks);
                }
            } else {
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: KRC clock_up not triggered for {} (USED_ABILITY='{}'), skip BULLET",
                        player.getName().getString(), usedAbility);
            }
            // True means the request was handled, even when no BULLET started (cooldown, already
            // protected, clock_up refused). False means BULLET is unavailable, the player is not
            // transformed, timeclock is not loaded, or an exception occurred.
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryBulletTime error: {}", t.toString());
            return false;
        }
    }

    private static String getUsedAbility(LivingEntity entity) {
        if (entity == null) return "";
        try {
            Class<?> attachmentTypes = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Object holder = attachmentTypes.getField("USED_ABILITY").get(null);
            Object type = holder.getClass().getMethod("get").invoke(holder);
            Object value = Entity.class
                    .getMethod("getData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"))
                    .invoke(entity, type);
            return value == null ? "" : value.toString();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: getUsedAbility reflection failed: {}", t.toString());
            return "";
        }
    }

    private static void clearAbilityCooldown(LivingEntity entity) {
        if (entity == null) return;
        try {
            Class<?> attachmentTypes = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Object holder = attachmentTypes.getField("ABILITY_COOLDOWN").get(null);
            Object type = holder.getClass().getMethod("get").invoke(holder);
            // The cooldown is written before USED_ABILITY. If this call throws, USED_ABILITY keeps
            // its value.
            Entity.class
                    .getMethod("setData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class)
                    .invoke(entity, type, 0);
            // Also clear USED_ABILITY so the user can re-activate clock_up.
            Object usedHolder = attachmentTypes.getField("USED_ABILITY").get(null);
            Object usedType = usedHolder.getClass().getMethod("get").invoke(usedHolder);
            Entity.class
                    .getMethod("setData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class)
                    .invoke(entity, usedType, "");
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared COOLDOWN + USED_ABILITY for {}",
                    entity.getName().getString());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearAbilityCooldown failed: {}", t.toString());
        }
    }

    /**
     * Runs after every server player tick. Two responsibilities:
     *
     * 1. Drain {@link #PENDING_COOLDOWN_CLEAR} — clear KRC's
     *    {@code ABILITY_COOLDOWN} and {@code USED_ABILITY} for players
     *    whose BULLET time was started on the previous tick.
     *
     * 2. <b>Faiz Axel form detection</b> — if the player has just transformed
     *    into a Faiz Axel form (registry name contains "axel"),
     *    automatically start BULLET time lasting
     *    {@link #FAIZ_AXEL_BULLET_DURATION_TICKS} ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (player.level().isClientSide()) return;

            // ── 1. Pending cooldown clear ──
            UUID uid = player.getUUID();
            // remove is used as test-and-clear, so a player queued once is cleared once.
            if (PENDING_COOLDOWN_CLEAR.remove(uid)) {
                clearAbilityCooldown(player);
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: cooldown cleared next tick for {} (rider kick now available)",
                        player.getName().getString());
            }

            // ── 2. Faiz Axel form BULLET trigger ──
            // Detect when player transitions INTO an Axel form and auto-trigger BULLET (10s).
            String currentForm = getCurrentFormRegName(player);
            String lastForm = LAST_FAIZ_AXEL_FORM.getOrDefault(player.getUUID(), "");
            boolean nowAxel = isFaizAxelForm(currentForm);
            boolean wasAxel = isFaizAxelForm(lastForm);
            // Only the step from a non-Axel form into an Axel form triggers, so staying in Axel
            // never restarts BULLET. Login removes the stored form, so a player already in Axel
            // gets BULLET on the first tick after joining.
            if (nowAxel && !wasAxel) {
                tryFaizAxelBullet(player);
            }
            // This is stored every tick, including "" when untransformed, so leaving Axel and
            // re-entering triggers again.
            LAST_FAIZ_AXEL_FORM.put(player.getUUID(), currentForm);
        } catch (Throwable ignored) {}
    }

    /** Reset per-player bullet state on player join. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            UUID uid = player.getUUID();
            // All per-player maps are cleared on join, so no window or pending clear carries over
            // from an earlier session.
            BULLET_PROTECT_END.remove(uid);
            PENDING_COOLDOWN_CLEAR.remove(uid);
            LAST_FAIZ_AXEL_FORM.remove(uid);
            // Also clear persisted KRC ability attachments
            clearKrcAttachments(player);
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared static + KRC attachment state for {} on join", player.getName().getString());
        } catch (Throwable ignored) {}
    }

    /** Reset all KRC ability attachments to defaults on player join. */
    private static void clearKrcAttachments(LivingEntity entity) {
        if (entity == null) return;
        try {
            Class<?> attachmentTypes = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Class<?> entityClass = Entity.class;
            Method setData = entityClass.getMethod("setData",
                    Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class);
            // Clear USED_ABILITY, ABILITY_COOLDOWN, ABILITY_TICK to defaults
            String[] fieldNames = {"USED_ABILITY", "ABILITY_COOLDOWN", "ABILITY_TICK"};
            // These defaults pair by index with fieldNames.
            Object[] defaults = {"", 0, 0};
            // The loop stops at the first failing field, leaving the remaining attachments
            // unchanged.
            for (int i = 0; i < fieldNames.length; i++) {
                Object holder = attachmentTypes.getField(fieldNames[i]).get(null);
                Object type = holder.getClass().getMethod("get").invoke(holder);
                setData.invoke(entity, type, defaults[i]);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearKrcAttachments failed: {}", t.toString());
        }
    }

    // ── Faiz Axel form BULLET helpers ──

    /** Returns true if the given form registry name contains "axel" (Faiz Axel form). */
    private static boolean isFaizAxelForm(String formRegName) {
        return formRegName != null && !formRegName.isEmpty()
                && formRegName.toLowerCase().contains("axel");
    }

    /** Gets the current transformation form registry name for a player, or "" if none. */
    public static String getCurrentFormRegName(ServerPlayer player) {
        try {
            ItemStack bootStack = player.getItemBySlot(EquipmentSlot.FEET);
            if (bootStack == null || bootStack.isEmpty()) return "";
            // "" is returned both when untransformed and when any lookup fails, and both count as
            // "not Axel".
            Item formItem = KrcCompat.getFormItem(bootStack, 1);
            if (formItem == null) return "";
            return String.valueOf(BuiltInRegistries.ITEM.getKey(formItem));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Start a Faiz Axel form BULLET timeclock window (10 seconds = 200 ticks).
     * Uses the same TimeclockCompat delegation as the Kabuto Bullet form.
     */
    private static void tryFaizAxelBullet(ServerPlayer player) {
        try {
            if (!TimeclockCompat.isLoaded()) return;
            // The Axel path only needs timeclock. It ignores the config toggle, availability,
            // meter and cooldown, always uses 200 ticks, and queues no cooldown clear.
            boolean started = TimeclockCompat.startBulletTime(
                    player.level(), player,
                    FAIZ_AXEL_BULLET_DURATION_TICKS,
                    BULLET_VIRTUAL_TICKRATE
            );
            if (started) {
                long serverTime = player.level().getGameTime();
                BULLET_PROTECT_END.put(player.getUUID(),
                        serverTime + FAIZ_AXEL_BULLET_DURATION_TICKS);
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: Faiz Axel triggered for {} (duration={}t)",
                        player.getName().getString(),
                        FAIZ_AXEL_BULLET_DURATION_TICKS);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryFaizAxelBullet error: {}", t.toString());
        }
    }

    /** Returns true if player is still in bullet-time protection window. */
    public static boolean isBulletProtectionActive(Player player) {
        if (player == null) return false;
        Long end = BULLET_PROTECT_END.get(player.getUUID());
        if (end == null) return false;
        // The comparison is strict, so protection is already over at the exact end tick.
        return player.level().getGameTime() < end;
    }

    /** Cancel incoming damage while player is in bullet-time protection. */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (!(entity instanceof Player player)) return;
            if (isBulletProtectionActive(player)) {
                // Any incoming damage is cancelled, whatever its source.
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {}
    }

    /** Clear state on player logout. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        try {
            // Only the protection window is dropped here. PENDING_COOLDOWN_CLEAR and
            // LAST_FAIZ_AXEL_FORM entries stay until the next login removes them.
            BULLET_PROTECT_END.remove(event.getEntity().getUUID());
        } catch (Throwable ignored) {}
    }
}
