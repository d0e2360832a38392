/*
 * Decides whether a player's worn belt and current form qualify for a time stop, and runs the
 * server-side cycle of that ability. triggerTimeStop checks the rider match from
 * getCurrentStopRider, the KrcCompat transform state, a per-player charge counter and lock
 * deadline, the ability cooldown and the energy meter, then asks TimeclockCompat to pause the
 * world. tick, called per player, watches the world's paused flag for a true-to-false edge to play
 * the end sound, drop the whitelist and, once MAX_CHARGES stops are spent, start a LOCK_TICKS lock
 * shown by a cooldown effect. Per-player state lives in static concurrent maps keyed by UUID,
 * which clear removes; registerCooldownEffect must run during mod setup before applyCooldownEffect
 * can show the icon.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.effect.TimeStopCooldownEffect;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持有特定骑士形态时可触发「时间停止」（多时间骑士联合效果）。
 * 通过 TimeclockCompat 调用 Timeclock 的 API 来实现。
 */
public final class ZioTimeStopService {
    private static final Logger LOGGER = LoggerFactory.getLogger("GenericHenshin/TimeStop");
    // ===== 调参区 =====
    /** 时间停止每次消耗能量 */
    public static final int ENERGY_COST = 100;
    /** 冷却时长（tick，100 = 5 秒） */
    public static final int COOLDOWN_TICKS = 100;
    /** 时间停止持续时间（tick） */
    public static final int STOP_DURATION = 120; // 6秒 = 120 tick

    /** 时间停止结束时刻的 tick 记录表 */
    private static final Map<UUID, Integer> END_SOUND_TICK = new ConcurrentHashMap<>();

    /** 记录：玩家上一次匹配到的 belt_id|form_id，用于去抖（同一形态不重复刷 debug 日志） */
    private static final Map<UUID, String> LAST_LOGGED_FORM = new ConcurrentHashMap<>();

    private ZioTimeStopService() {}

    private static final ResourceLocation ICON_ZIO_WATCH = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/zi_o_ridewatch.png");
    private static final ResourceLocation ICON_CRONUS = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/proto_mighty_action_x_gashat.png");
    private static final ResourceLocation ICON_GENM_MUSOU = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/genm_musou_gashat.png");
    private static final ResourceLocation ICON_ODIN = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/goldphoenix_advent.png");
    private static final ResourceLocation ICON_SUPER_TAKA = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/super_taka_medal.png");

    /**
     * Each constant pairs a display name with the icon returned by getSkillIcon; the four Zi-O
     * variants share one icon, and triggerTimeStop treats OHMA_ZIO_DRIVER as the only one that
     * costs no energy.
     */
    public enum StopRider {
        ZIO_TRINITY("时王三阶", ICON_ZIO_WATCH),
        GRAND_ZIO("崇皇时王", ICON_ZIO_WATCH),
        OHMA_ZIO_FORM("时王逢魔", ICON_ZIO_WATCH),
        OHMA_ZIO_DRIVER("逢魔时王", ICON_ZIO_WATCH),
        CRONUS("艾克塞德 Cronus", ICON_CRONUS),
        GENM_MUSOU("幻梦无双", ICON_GENM_MUSOU),
        ODIN("假面骑士奥丁", ICON_ODIN),
        SUPER_TATOBA("OOO 超级鹰虎蝗联组", ICON_SUPER_TAKA);

        public final String displayName;
        public final ResourceLocation icon;
        StopRider(String displayName, ResourceLocation icon) {
            this.displayName = displayName;
            this.icon = icon;
        }
    }

    /**
     * Only reports whether the worn belt and form match a StopRider; it does not look at whether
     * the world is currently paused.
     */
    public static boolean isTimeStopActive(Player player) {
        return getCurrentStopRider(player) != null;
    }

    public static StopRider getCurrentStopRider(Player player) {
        if (player == null) return null;
        // The belt is read from the FEET equipment slot; an empty slot means no match.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt == null || belt.isEmpty()) return null;
        // A null id here also covers belts from any namespace other than the one getBeltId
        // accepts, so those never match.
        String beltId = getBeltId(belt);
        if (beltId == null) return null;
        StopRider rider;
        // ===== Decade 系腰带：所有形态共用同一条腰带，只能靠形态 id 区分 =====
        if (isDecadeBelt(belt)) {
            // Decade-line belts share one item for every form, so the belt id cannot tell riders
            // apart and only the form id is matched.
            String form = currentFormId(player, belt);
            rider = matchByForm(form);
            debugLogMatch(player, beltId, form, rider);
            return rider;
        }
        // ===== 现代腰带路径：按腰带 id + 形态 id 匹配 =====
        String form = currentFormId(player, belt);
        // Example: belt id ziku_driver_zi_o with a form id containing grand_zi_o yields GRAND_ZIO.
        rider = matchByBeltAndForm(beltId, form);
        debugLogMatch(player, beltId, form, rider);
        return rider;
    }

    public static ResourceLocation getSkillIcon(Player player) {
        StopRider rider = getCurrentStopRider(player);
        return rider == null ? null : rider.icon;
    }

    /** DEBUG 去抖打点：只在 belt|form 变化时打一行 */
    private static void debugLogMatch(Player player, String beltId, String form, StopRider rider) {
        // The map is only written while debug logging is on, so with debug off no entries build up
        // here.
        if (!LOGGER.isDebugEnabled()) return;
        // A null form becomes the text "null" in the key, so a null form still debounces like any
        // other value.
        String key = beltId + "|" + form;
        // put returns the previous key, so one map call both records the new pair and tells
        // whether it changed.
        String previous = LAST_LOGGED_FORM.put(player.getUUID(), key);
        if (key.equals(previous)) return;
        LOGGER.debug("[TimeStop] belt={} form={} -> {}", beltId, form, rider);
    }

    /**
     * Checks run top to bottom and the first hit wins; beltId is never null here because
     * getCurrentStopRider returns early on a null id.
     */
    private static StopRider matchByBeltAndForm(String beltId, String form) {
        // Only the form id is lower-cased; the belt id is used as the registry path.
        String f = form == null ? "" : form.toLowerCase();

        // This belt matches regardless of form, so it is tested before any form check.
        if (beltId.contains("ohma_zi_o_driver")) return StopRider.OHMA_ZIO_DRIVER;
        // For this belt a form that matches none of the three ids falls through, and the later
        // checks all need other belt ids, so the result is null.
        if (beltId.contains("ziku_driver_zi_o")) {
            if (f.contains("zi_o_trinity")) return StopRider.ZIO_TRINITY;
            if (f.contains("grand_zi_o")) return StopRider.GRAND_ZIO;
            if (f.contains("ohma_zi_o_ridewatch")) return StopRider.OHMA_ZIO_FORM;
        }
        if (beltId.contains("gamer_driver_genmu")) {
            if (f.contains("chronicle_gashat")) return StopRider.CRONUS;
            if (f.contains("genm_musou_gashat")) return StopRider.GENM_MUSOU;
        }
        // Both this belt and gamer_driver_genmu map a chronicle_gashat form to CRONUS.
        if (beltId.contains("gashacon_bugvisor_ii_chronos") && f.contains("chronicle_gashat")) {
            return StopRider.CRONUS;
        }
        if (beltId.contains("v_buckle_odin")) return StopRider.ODIN;
        // OOO needs both its belt and a super_taka form; other OOO forms return null.
        if (beltId.contains("ooodriver") && f.contains("super_taka")) return StopRider.SUPER_TATOBA;
        return null;
    }

    private static StopRider matchByForm(String form) {
        // Unlike matchByBeltAndForm, an empty form is rejected before any keyword test.
        if (form == null || form.isEmpty()) return null;
        String f = form.toLowerCase();
        // 按形态 id 所含关键字依次匹配，先匹配的优先
        if (f.contains("zi_o_trinity")) return StopRider.ZIO_TRINITY;
        if (f.contains("grand_zi_o")) return StopRider.GRAND_ZIO;
        // ohma_zi_o_ridewatch is tested before ohma_zi_o_driver, so a form id containing the
        // ridewatch text resolves to OHMA_ZIO_FORM.
        if (f.contains("ohma_zi_o_ridewatch")) return StopRider.OHMA_ZIO_FORM;
        if (f.contains("ohma_zi_o_driver")) return StopRider.OHMA_ZIO_DRIVER;
        if (f.contains("chronicle_gashat")) return StopRider.CRONUS;
        if (f.contains("genm_musou_gashat")) return StopRider.GENM_MUSOU;
        // The plain odin test accepts any form id that contains that text anywhere.
        if (f.contains("v_buckle_odin") || f.contains("odin")) return StopRider.ODIN;
        if (f.contains("super_taka")) return StopRider.SUPER_TATOBA;
        return null;
    }

    private static String getBeltId(ItemStack belt) {
        try {
            // Any exception during lookup is swallowed and reported as null, i.e. no belt.
            var key = BuiltInRegistries.ITEM.getKey(belt.getItem());
            if (key == null) return null;
            // Only items in this namespace yield an id; the namespace is dropped and just the path
            // is returned for the substring checks.
            if (!"kamenridercraft".equals(key.getNamespace())) return null;
            return key.getPath();
        } catch (Throwable ignored) {
            return null;
        }
    }
    /** 当前腰带是否为 Decade 系（旧式共用腰带：所有形态压在同一条腰带上） */
    public static boolean isDecadeBelt(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        try {
            // 借用 KrcCompat 已有的 getRiderName
            String riderName = KrcCompat.getRiderName(belt.getItem());
            // The rider name is lower-cased before the test, so any casing of decade counts.
            return riderName != null && riderName.toLowerCase().contains("decade");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 通用形态检测：先读腰带槽位中的非基础形态 id，
     * 再查配置记录的上次形态，最后回退到基础形态 id。
     */
    public static String currentFormId(Player player, ItemStack belt) {
        // Form lookup goes in three tiers, and any exception anywhere yields null.
        try {
            if (belt == null || belt.isEmpty()) return null;
            // Without the compat layer ready no form can be read, so null is returned and the
            // rider match fails.
            if (!KrcCompat.ensureInit()) return null;

            // Base form ids are the belt's default forms; they are skipped in the slot scan so an
            // upgraded form wins over them.
            List<String> baseIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // 先按槽位 0..5 读，把 base 形态 id 排除掉
            for (int i = 0; i < 6; i++) {
                // A failing slot read is ignored so the scan moves on to the next slot.
                try {
                    String f = KrcCompat.getFormItemId(belt, i);
                    // The first slot in order 0 to 5 holding a non-empty, non-base id is returned;
                    // later slots are not read.
                    if (f != null && !f.isEmpty() && !baseIds.contains(f)) {
                        return f;
                    }
                } catch (Throwable ignored) {}
            }
            // 再查按腰带序列号记录的上次形态
            String serial = KrcCompat.ensureBeltSerial(belt);
            // The remembered form is keyed by player UUID and belt serial, so the same belt on
            // another player reads a separate record.
            String cached = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (cached != null && !cached.isEmpty()) return cached;

            // 兜底:base 形态 id
            return baseIds.isEmpty() ? null : baseIds.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ====== 时间停止积分：累计 2 次触发后进入冷却 ======

    /** 单次冷却窗口内允许的时间停止次数（用满 → 进入冷却） */
    public static final int MAX_CHARGES = 2;
    /** 全部次数用完后的冷却时长（tick，400 = 20 秒，从结束时刻起算） */
    public static final int LOCK_TICKS = 400;

    /** 用掉的次数计数 */
    private static final Map<UUID, Integer> STOPS_USED = new ConcurrentHashMap<>();
    /** 冷却解除 tick */
    private static final Map<UUID, Long> STOP_LOCK_UNTIL = new ConcurrentHashMap<>();

    /** 上一次 time-pause 状态（用于检测"暂停→播放"边沿触发终止音） */
    private static final Map<UUID, Boolean> WAS_PAUSED = new ConcurrentHashMap<>();

    /**
     * 触发时间停止。
     *
     * @return true 表示已被处理（含冷却拦截/扣次数/触发），false 表示未处理。
     */
    public static boolean triggerTimeStop(ServerPlayer player) {
        // Returning true means the request was consumed (blocked or done); false means it was not
        // handled here, including on any exception.
        try {
            // 1. 判定持有者
            StopRider rider = getCurrentStopRider(player);
            // Players whose belt and form match no StopRider are left unhandled.
            if (rider == null) return false;

            // 2. 确保 KRC 初始化完成且玩家处于变身状态
            if (!KrcCompat.ensureInit()) return false;
            // Untransformed players are also left unhandled.
            if (!KrcCompat.isTransformed(player)) return false;

            // 3. 世界已处于时停中：拦截再次发动
            if (TimeclockCompat.isTimePaused(player.level())) return true;

            // Lock deadlines use the server tick count, not the player's own tickCount.
            long now = player.server.getTickCount();
            // Example: a lock set at server tick 10000 holds until 10400; a request at 10399 is
            // blocked, one at 10400 clears the entry and resets the count to 0.
            Long lockUntil = STOP_LOCK_UNTIL.get(player.getUUID());
            if (lockUntil != null && now < lockUntil) return true; // 锁定中：拦截
            // 锁定到期：清掉旧记录，进入下一轮
            if (lockUntil != null && now >= lockUntil) {
                STOP_LOCK_UNTIL.remove(player.getUUID());
                STOPS_USED.put(player.getUUID(), 0);
            }

            // 4. 次数检查：本轮已用满则拦截
            int used = STOPS_USED.getOrDefault(player.getUUID(), 0);
            // With MAX_CHARGES 2, two successful stops in the current round block further ones
            // until tick starts and ends a lock.
            if (used >= MAX_CHARGES) return true;

            // 6. 能力槽 CD 检查：还在普通能力 CD 里则不触发
            if (KrcCompat.getAbilityCooldown(player) > 0) {
                // Still inside the normal ability cooldown yields false, not true, so the request
                // counts as unhandled.
                return false;
            }

            // 7. 判定是否需要扣能量：OHMA_ZIO_DRIVER 不扣，其余扣 ENERGY_COST
            boolean needsCost = rider != StopRider.OHMA_ZIO_DRIVER;
            // cur stays 0 whenever the meter is not read, which is what the log below shows for a
            // creative player on a paying rider.
            double cur = 0;
            // Creative players skip both the energy check and the deduction.
            if (needsCost && !player.isCreative()) {
                cur = KrcCompat.getAbilityMeter(player);
                // Example: a meter at 60 is below the cost of 100, so the request is blocked with
                // no energy taken.
                if (cur < ENERGY_COST) return true; // 能量不足：拦截
                // Example: a meter at 250 drops to 150 before the pause is attempted.
                setAbilityMeter(player, cur - ENERGY_COST);
            }

            // 8. 先设置冷却
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            // 9. 真正触发时间停止：调用 Timeclock API，成功则清除冷却
            boolean ok = TimeclockCompat.startTimeStop(player.level(), player, STOP_DURATION, true);
            // The COOLDOWN_TICKS cooldown set just above survives only if the pause fails, so a
            // failed attempt still waits 100 ticks; success clears it to 0.
            if (ok) {
                // 5. 真正停下时间才记上本次计数
                STOPS_USED.put(player.getUUID(), used + 1);
                // A charge is counted only after the pause has started, so failed attempts use no
                // charge.
                KrcCompat.setAbilityCooldown(player, 0);

                // 发送去饱和着色器
                boolean shaderSent = TimeclockCompat.sendDesaturateShaderStart(player.level());
                // The player is marked even if the shader send reported failure, since tick uses
                // this set to recognise the pause this player started.
                SHADER_SENT.add(player.getUUID());

                // 播放时停音效并记录结束时间
                if (HenshinConfig.isTimeStopSoundEnabled()) {
                    playAddonSound(player, "the_world_time_stop");
                }
                // This deadline uses the player's own tickCount plus STOP_DURATION, e.g. 5000 +
                // 120 = 5120, and tick drops it once reached.
                END_SOUND_TICK.put(player.getUUID(), player.tickCount + STOP_DURATION);
                LOGGER.info("[TimeStop] shader desaturate payload sent={} for {}", shaderSent, player.getName().getString());
            } else if (needsCost && !player.isCreative()) {
                // The saved meter value is written back, undoing the deduction when the pause did
                // not start.
                setAbilityMeter(player, cur); // 时间没停下：退还能量
            }

            // 诊断日志
            LOGGER.info("[TimeStop] triggered: rider={} cost={} pausedNow={} whitelistApi={}",
                    rider,
                    needsCost ? (Object) cur : "creative",
                    TimeclockCompat.isTimePaused(player.level()),
                    TimeclockCompat.canManageWhitelist());
            // Reaching here always reports handled, whether or not the pause started.
            return true;
        } catch (Throwable t) {
            LOGGER.error("[TimeStop] triggerTimeStop error", t);
            return false;
        }
    }

    /** @deprecated 旧入口签名，已废弃；新代码请用 {@link #triggerTimeStop(ServerPlayer)}。 */
    @Deprecated
    public static boolean tryTimeStop(ServerPlayer player) {
        // Always returns false and does nothing.
        return false;
    }

    /** 每 tick 调用 */
    public static void tick(ServerPlayer player) {
        // Meant to run each tick per player so the pause edge and lock expiry are noticed
        // promptly.
        UUID uid = player.getUUID();
        // The pause flag is per level, so every player in the level sees the same value.
        boolean paused = TimeclockCompat.isTimePaused(player.level());

        // 1. 检测本人发动的时间停止是否结束（WAS_PAUSED 从 true → false）
        Boolean wasPaused = WAS_PAUSED.get(uid);
        // End handling needs both the true-to-false edge and this player's marker from
        // triggerTimeStop, so a pause started by someone else does not end here.
        if (wasPaused != null && wasPaused && !paused && SHADER_SENT.contains(uid)) {
            // 时间停止结束：播放结束音效 (the_world_time_stop_reverse)
            if (HenshinConfig.isTimeStopSoundEnabled()) {
                playAddonSound(player, "the_world_time_stop_reverse");
            }
            
            // 时停结束后同步移除白名单
            TimeclockCompat.setWhitelisted(player.level(), player, false);
            LOGGER.info("[TimeStop] ended for {}", player.getName().getString());

            // 如果本轮已用满次数（达到 MAX_CHARGES），从"结束时刻"起算 LOCK_TICKS 冷却
            int usedAtEnd = STOPS_USED.getOrDefault(uid, 0);
            // After a first stop ends the count is 1 and no lock starts; only the end of the stop
            // that brings it to MAX_CHARGES starts one.
            if (usedAtEnd >= MAX_CHARGES) {
                // The lock counts from the end of the pause, e.g. a pause ending at server tick
                // 8000 locks until 8400.
                STOP_LOCK_UNTIL.put(uid, player.server.getTickCount() + (long) LOCK_TICKS);
                // The count is reset here as well as on expiry in triggerTimeStop, so the next
                // round starts from zero either way.
                STOPS_USED.put(uid, 0); // 积分清零
                // The icon effect runs for the same LOCK_TICKS as the lock, so it disappears when
                // the lock expires.
                applyCooldownEffect(player, LOCK_TICKS);
                LOGGER.info("[TimeStop] {} 连续 {} 次用满，进入 {} tick 冷却（从结束时刻起算）",
                        player.getName().getString(), MAX_CHARGES, LOCK_TICKS);
            }
        }
        // 2. 更新暂停状态记录
        if (wasPaused == null || wasPaused != paused) {
            // The first call for a player only stores the state, so no edge can fire until a
            // second tick.
            WAS_PAUSED.put(uid, paused);
        }

        // 清理到期的时间停止结束记录
        Integer endTick = END_SOUND_TICK.get(uid);
        // Removal waits for the player's tickCount to reach the stored deadline.
        if (endTick != null && player.tickCount >= endTick) {
            END_SOUND_TICK.remove(uid);
        }
        // 3. 锁定到期自动解锁
        Long lockUntil = STOP_LOCK_UNTIL.get(uid);
        // Expiry is also handled in triggerTimeStop, so whichever runs first removes the entry.
        if (lockUntil != null && player.server.getTickCount() >= lockUntil) {
            STOP_LOCK_UNTIL.remove(uid);
            LOGGER.info("[TimeStop] {} 冷却结束，连续次数恢复满 {} 次", player.getName().getString(), MAX_CHARGES);
        }
        // This runs after the edge check above, so the marker is still present on the tick the
        // pause ends and end handling fires once.
        if (SHADER_SENT.contains(uid) && !TimeclockCompat.isTimePaused(player.level())) {
            SHADER_SENT.remove(uid);
        }
    }

    /** 已发送过 shader start payload 的玩家 UUID 集合 */
    private static final Set<UUID> SHADER_SENT = ConcurrentHashMap.newKeySet();

    // ===== 冷却图标常驻效果 =====

    /** 玩家退出时清理：防止 ConcurrentHashMap 内存泄漏 */
    public static void clear(UUID uid) {
        // Removes every per-player entry this class stores; a null id is ignored.
        if (uid == null) return;
        END_SOUND_TICK.remove(uid);
        LAST_LOGGED_FORM.remove(uid);
        SHADER_SENT.remove(uid);
        STOPS_USED.remove(uid);
        STOP_LOCK_UNTIL.remove(uid);
        WAS_PAUSED.remove(uid);
    }

    /** 已解析的冷却效果 Holder 缓存 */
    private static volatile Holder<MobEffect> COOLDOWN_EFFECT = null;

    /** 延迟注册：持有效果引用，待注册完成后才解析 Holder */
    private static volatile DeferredRegister<MobEffect> cooldownRegistry = null;
    /**
     * Set once registration is hooked; resolveCooldownEffect reads the effect through it.
     */
    private static volatile DeferredHolder<MobEffect, MobEffect> CD_EFFECT_SUPPLIER = null;
    /** 防止重复打印：只在首次解析成功时记一次 */
    private static volatile boolean cooldownResolveLogged = false;

    /**
     * 挂钩冷却效果的延迟注册，并在 RegisterEvent 触发时记录效果是否已注册。
     */
    public static void registerCooldownEffect(IEventBus modEventBus) {
        // A second call after a successful hook does nothing, so the effect is registered once.
        if (cooldownRegistry != null) return;
        try {
            // The effect is registered under namespace generic_henshin with path
            // timestop_cooldown, the same id the listener below checks.
            cooldownRegistry = DeferredRegister.create(Registries.MOB_EFFECT, "generic_henshin");
            CD_EFFECT_SUPPLIER = cooldownRegistry.register(
                    "timestop_cooldown",
                    TimeStopCooldownEffect::new);

            // 监听 RegisterEvent：记录冷却效果是否已注册
            modEventBus.addListener(RegisterEvent.class, evt -> {
                // The listener only logs; it fires for every registry, and the presence check runs
                // only for the mob effect registry.
                boolean isMobEffect = evt.getRegistryKey().equals(Registries.MOB_EFFECT);
                LOGGER.info("[TimeStop] RegisterEvent fired: MOB_EFFECT={} timestop_cooldown present={}",
                        isMobEffect,
                        isMobEffect ? evt.getRegistry().containsKey(
                                ResourceLocation.fromNamespaceAndPath("generic_henshin", "timestop_cooldown"))
                                : false);
            });

            // 挂钩注册阶段，供 RegisterEvent 正常派发
            cooldownRegistry.register(modEventBus);
            // Without this call the effect would never be registered and resolveCooldownEffect
            // would keep returning null.
            LOGGER.info("[TimeStop] cooldown effect registry hooked (timestop_cooldown)");
        } catch (Throwable t) {
            LOGGER.warn("[TimeStop] cooldown effect registry hook failed: {}", t.toString());
            // Clearing the guard lets a later call retry the hook.
            cooldownRegistry = null;
        }
    }

    /**
     * 安全解析（带缓存）：value() 可取到时才把 DeferredHolder 本身作为 Holder 缓存。
     */
    private static Holder<MobEffect> resolveCooldownEffect() {
        // Once resolved, the holder is reused without touching the registry again.
        if (COOLDOWN_EFFECT != null) return COOLDOWN_EFFECT;
        if (CD_EFFECT_SUPPLIER == null) return null;
        try {
            // Reading the value before the registry is filled throws, which leaves the cache empty
            // so the next call tries again.
            MobEffect value = CD_EFFECT_SUPPLIER.value();
            // The deferred holder itself is cached and passed on as the Holder for the effect
            // instance.
            COOLDOWN_EFFECT = (value == null) ? null : CD_EFFECT_SUPPLIER;
            if (COOLDOWN_EFFECT != null && !cooldownResolveLogged) {
                cooldownResolveLogged = true;
                LOGGER.info("[TimeStop] cooldown effect resolved ok: generic_henshin:timestop_cooldown");
            }
        } catch (Throwable ignored) {
            COOLDOWN_EFFECT = null;
        }
        return COOLDOWN_EFFECT;
    }

    /** 给玩家施加冷却效果（显示冷却图标） */
    public static void applyCooldownEffect(ServerPlayer player, int durationTicks) {
        try {
            Holder<MobEffect> eff = resolveCooldownEffect();
            // A missing effect only skips the icon; the lock set in tick still applies.
            if (eff == null) {
                LOGGER.warn("[TimeStop] cooldown effect unavailable, skip icon (registryHooked={}, supplier={})",
                        cooldownRegistry != null, CD_EFFECT_SUPPLIER != null);
                return;
            }
            // amplifier=0, ambient=false, visible=true, showIcon=true
            player.addEffect(new MobEffectInstance(
                    eff, durationTicks, 0, false, true, true));
        } catch (Throwable t) {
            LOGGER.warn("[TimeStop] cooldown effect apply failed: {}", t.toString());
        }
    }

    private static void playAddonSound(ServerPlayer player, String soundName) {
        // The sound event is built straight from its id under generic_henshin, with no registry
        // lookup.
        SoundEvent ev = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("generic_henshin", soundName));
	    // With a null player argument the sound goes to everyone nearby, including the triggering
	    // player.
	    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ev, SoundSource.PLAYERS, 1.0f, 1.0f);
	}

    private static void setAbilityMeter(LivingEntity entity, double value) {
        // Writes the base value of the attribute that KrcCompat names as the ability meter; an
        // entity without that attribute is left unchanged.
        AttributeInstance ins = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (ins != null) {
            ins.setBaseValue(value);
        }
    }
}
