/*
 * Loads and saves this mod's JSON settings and player data and serves them through static getters
 * and mutators shared by every caller. settings.json lives in the global config folder and is
 * rewritten at once on every save. The weapon mappings, remembered forms and form weapon data are
 * written with a delay instead. Their save calls only raise a dirty flag and reset one shared tick
 * counter. Server ticks count it down and flush all dirty files together, and server stopping
 * flushes at once. Per-world files follow setWorldDir, so it should run before
 * migrateWorldDataOnce, loadRememberedForms and loadFormWeapons.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 模组配置与偏好存储，全局文件位于 <code>config/generic_henshin/</code>，均为 JSON：
 * <ul>
 *   <li><b>settings.json</b> —— 模组常规设置（形态锁、吃瘪/变身台词/怪物技能开关等）；</li>
 *   <li><b>weapon_mappings.json</b> —— 形态 → 限定武器（含内置默认映射）；</li>
 *   <li><b>remembered_forms.json</b> —— 玩家已记忆形态（随存档）；</li>
 *   <li><b>form_weapons.json</b> —— 形态武器数据（Base64，随存档）。</li>
 * </ul>
 * <p>settings.json 的注释走 <code>_comment</code> 开头的键，读取时忽略，
 * {@link #saveSettings()} 重写时保留。</p>
 */
public final class HenshinConfig {
    /**
     * Shared by every reader and writer. Pretty printing keeps the files readable by hand, and
     * disabling HTML escaping leaves characters such as '<', '>' and '=' literal instead of
     * turning them into unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Form id → ordered list of weapon ids. loadWeaponMappings rebuilds it from the built-in
     * defaults plus the global file, and weaponMappings() hands out the live map.
     */
    private static final Map<String, List<String>> weaponMappings = new ConcurrentHashMap<>();
    /**
     * Keyed by the string form of the player UUID, because that is how the JSON file stores it.
     * The lists are ArrayLists that callers change directly.
     */
    private static final Map<String, List<String>> rememberedForms = new ConcurrentHashMap<>();
    /**
     * Per-player flag held only in memory and lost on restart; kickMode() reads an absent entry as
     * true.
     */
    private static final Map<UUID, Boolean> kickMode = new ConcurrentHashMap<>();
    /**
     * Keys have the form "uuid|serialId", built by lastFormKey. This map is held only in memory.
     */
    private static final Map<String, String> lastForm = new ConcurrentHashMap<>();
    /**
     * Becomes true on the first loadWeaponMappings call; nothing in this class sets it back to
     * false.
     */
    private static boolean mappingsLoaded = false;
    /**
     * Null until setWorldDir runs. While it is null, worldDataDir falls back to the global config
     * folder.
     */
    private static Path worldDir;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private HenshinConfig() {
    }

    /**
     * The global folder under the loader's config directory. settings.json and
     * weapon_mappings.json always live here, whatever world is loaded.
     */
    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
    }

    /**
     * 设置当前存档目录，使 remembered_forms / form_weapons 随存档保存。
     */
    public static void setWorldDir(Path path) {
        // Passing null sends per-world reads and writes back to the global folder. A pending
        // debounced write is sent to whatever directory is set when it flushes, not when it was
        // requested.
        worldDir = path;
    }

    /** 单存档数据目录：已设置 worldDir 时为其下 generic_henshin/，否则退回全局 config 目录。 */
    private static Path worldDataDir() {
        // Example: with worldDir set to a save folder named "world", the result is
        // world/generic_henshin; with worldDir null it is the same path as dir().
        return worldDir != null ? worldDir.resolve("generic_henshin") : dir();
    }

    /**
     * 一次性把旧版全局 config/generic_henshin/ 下的 remembered_forms.json / form_weapons.json
     * 迁入当前单存档目录并删除旧文件（无则跳过）。
     */
    public static synchronized void migrateWorldDataOnce() {
        // Safe to call repeatedly: a file is moved only when it exists in the global folder and is
        // not yet present in the world folder. With worldDir unset both paths are the same file,
        // so the target check turns the call into a no-op.
        try {
            for (String fileName : new String[]{"remembered_forms.json", "form_weapons.json"}) {
                Path source = dir().resolve(fileName);
                Path target = worldDataDir().resolve(fileName);
                if (Files.exists(source) && !Files.exists(target)) {
                    // Copy then delete, not a move: if the delete fails, both copies stay, and the
                    // next call skips the file because the target already exists.
                    Files.createDirectories(worldDataDir());
                    Files.copy(source, target);
                    Files.delete(source);
                    GenericHenshinMod.LOGGER.info("Migrated {} into current world save.", fileName);
                }
            }
        } catch (IOException exception) {
            // An IOException ends the loop, so the second file is not tried on this call.
            GenericHenshinMod.LOGGER.warn("Failed to migrate per-save data: {}", exception.toString());
        }
    }

    // ---- settings.json：常规设置 -----------------------------------------

    public static synchronized void loadSettings() {
        // A missing file is not an error: the defaults stay in the fields and the rewrite at the
        // end creates the file from them.
        Path file = dir().resolve("settings.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Reading into a raw Object map lets one pass handle booleans, ints and doubles.
                // Gson gives JSON numbers back as Double and JSON booleans as Boolean, which is
                // what the bool/intValue/doubleValue helpers test for. Keys starting with
                // "_comment" are never looked up, so they have no effect.
                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Map<String, Object> map = GSON.fromJson(json, type);
                if (map != null) {
                    // Each key passes the field's current value as fallback, so a missing or
                    // wrongly typed key keeps what the field already holds. Example:
                    // "penaltyThreshold": "8" (a string) leaves the field at 6, while 8.9 becomes
                    // 8 through Number.intValue truncation.
                    removeFormLockEnabled = bool(map.get("removeFormLock"), removeFormLockEnabled);
                    penaltyEnabled = bool(map.get("penaltyEnabled"), penaltyEnabled);
                    penaltyThreshold = intValue(map.get("penaltyThreshold"), penaltyThreshold);
                    penaltyResetHealth = intValue(map.get("penaltyResetHealth"), penaltyResetHealth);
                    penaltyCooldownSeconds = intValue(map.get("penaltyCooldownSeconds"), penaltyCooldownSeconds);
                    explosionPower = intValue(map.get("explosionPower"), explosionPower);
                    knockbackStrength = intValue(map.get("knockbackStrength"), knockbackStrength);
                    creativeImmune = bool(map.get("creativeImmune"), creativeImmune);
                    penaltyLinesEnabled = bool(map.get("penaltyLinesEnabled"), penaltyLinesEnabled);
                    transformLinesEnabled = bool(map.get("transformLinesEnabled"), transformLinesEnabled);
                    switchCooldownTicks = intValue(map.get("switchCooldownTicks"), switchCooldownTicks);
                    mobSkillsEnabled = bool(map.get("mobSkillsEnabled"), mobSkillsEnabled);
                    timeStopSoundEnabled = bool(map.get("timeStopSoundEnabled"), timeStopSoundEnabled);
                    mightyCombatEnabled = bool(map.get("mightyCombatEnabled"), mightyCombatEnabled);
                    mobChampionArmorProtectEnabled = bool(map.get("mobChampionArmorProtectEnabled"), mobChampionArmorProtectEnabled);
                    mobSkillCooldownTicks = intValue(map.get("mobSkillCooldownTicks"), mobSkillCooldownTicks);
                    mobSkillInternalCooldownTicks = intValue(map.get("mobSkillInternalCooldownTicks"), mobSkillInternalCooldownTicks);
                    penaltyLineChance = intValue(map.get("penaltyLineChance"), penaltyLineChance);
                    transformLineChance = intValue(map.get("transformLineChance"), transformLineChance);
                    mobSkillPunchRange = intValue(map.get("mobSkillPunchRange"), mobSkillPunchRange);
                    mobSkillKickRange = intValue(map.get("mobSkillKickRange"), mobSkillKickRange);
                    mobSkillKickThreshold = doubleValue(map.get("mobSkillKickThreshold"), mobSkillKickThreshold);
                    mobSkillCheckInterval = intValue(map.get("mobSkillCheckInterval"), mobSkillCheckInterval);
                    mobSkillFallProtectionTicks = intValue(map.get("mobSkillFallProtectionTicks"), mobSkillFallProtectionTicks);
                    mobSkillKickJumpHeight = doubleValue(map.get("mobSkillKickJumpHeight"), mobSkillKickJumpHeight);
                    mobSkillKickForward = doubleValue(map.get("mobSkillKickForward"), mobSkillKickForward);
                    mobSkillPunchJumpHeight = doubleValue(map.get("mobSkillPunchJumpHeight"), mobSkillPunchJumpHeight);
                    mobSkillPunchForward = doubleValue(map.get("mobSkillPunchForward"), mobSkillPunchForward);
                    mobSkillWindupTicks = intValue(map.get("mobSkillWindupTicks"), mobSkillWindupTicks);
                    mobSkillPunchWindupTicks = intValue(map.get("mobSkillPunchWindupTicks"), mobSkillPunchWindupTicks);
                    mobSkillKickJumpOverride = doubleValue(map.get("mobSkillKickJumpOverride"), mobSkillKickJumpOverride);
                    penaltyEquipLockSeconds = intValue(map.get("penaltyEquipLockSeconds"), penaltyEquipLockSeconds);
                    lineDisplayRedelayTicks = intValue(map.get("lineDisplayRedelayTicks"), lineDisplayRedelayTicks);
                    removeFormLockClearIntervalTicks = intValue(map.get("removeFormLockClearIntervalTicks"), removeFormLockClearIntervalTicks);
                    hudEnabled = bool(map.get("hudEnabled"), hudEnabled);
                    hudTransformCheckInterval = intValue(map.get("hudTransformCheckInterval"), hudTransformCheckInterval);
                    mouseWheelSwitchRequiresHold = bool(map.get("mouseWheelSwitchRequiresHold"), mouseWheelSwitchRequiresHold);
                    switchPreviewHud = bool(map.get("switchPreviewHud"), switchPreviewHud);
                    switchOnKeyRelease = bool(map.get("switchOnKeyRelease"), switchOnKeyRelease);
                    replaceFlyWithGlide = bool(map.get("replaceFlyWithGlide"), replaceFlyWithGlide);
                    mightyCombatBaseDamageMin = intValue(map.get("mightyCombatBaseDamageMin"), mightyCombatBaseDamageMin);
                    mightyCombatBaseDamageMax = intValue(map.get("mightyCombatBaseDamageMax"), mightyCombatBaseDamageMax);
                    mightyCombatAirMultMin = doubleValue(map.get("mightyCombatAirMultMin"), mightyCombatAirMultMin);
                    mightyCombatAirMultMax = doubleValue(map.get("mightyCombatAirMultMax"), mightyCombatAirMultMax);
                    mightyCombatHeavyMultMin = doubleValue(map.get("mightyCombatHeavyMultMin"), mightyCombatHeavyMultMin);
                    mightyCombatHeavyMultMax = doubleValue(map.get("mightyCombatHeavyMultMax"), mightyCombatHeavyMultMax);
                    kabutoBulletEnabled = bool(map.get("kabutoBulletEnabled"), kabutoBulletEnabled);
                    kabutoBulletDurationTicks = intValue(map.get("kabutoBulletDurationTicks"), kabutoBulletDurationTicks);
                    faizSymbolDurationTicks = intValue(map.get("faizSymbolDurationTicks"), faizSymbolDurationTicks);
                    faizSymbolParticleCount = intValue(map.get("faizSymbolParticleCount"), faizSymbolParticleCount);
                    faizSymbolParticleSize = doubleValue(map.get("faizSymbolParticleSize"), faizSymbolParticleSize);
                    faizSymbolRadius = doubleValue(map.get("faizSymbolRadius"), faizSymbolRadius);
                    faizSymbolColorRed = intValue(map.get("faizSymbolColorRed"), faizSymbolColorRed);
                    faizSymbolColorGreen = intValue(map.get("faizSymbolColorGreen"), faizSymbolColorGreen);
                    faizSymbolColorBlue = intValue(map.get("faizSymbolColorBlue"), faizSymbolColorBlue);
                }
            } catch (IOException | RuntimeException e) {
                // Gson reports malformed JSON as a RuntimeException, so a broken file lands here
                // too. Fields set before the failure keep their new values, and the early return
                // skips the rewrite below.
                GenericHenshinMod.LOGGER.warn("Failed to load settings.json: {}", e.toString());
                return; // 读不了的文件原样保留，不以默认值覆盖
            }
        }
        // 重写以补齐新字段并保留最新注释
        saveSettings();
    }

    /**
     * Rebuilds the whole file from the current field values rather than editing the existing file.
     * Every "_comment_x" text is regenerated from the literals here, so the comment keys survive
     * each rewrite but hand edits to them do not. Runs synchronously on the calling thread, unlike
     * the debounced saves further down.
     */
    public static synchronized void saveSettings() {
        try {
            Files.createDirectories(dir());
            Path file = dir().resolve("settings.json");
            // LinkedHashMap keeps insertion order, so each "_comment_x" key is written directly
            // above the setting it describes.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            map.put("_comment_removeFormLock", "是否清除 KRC 形态禁止/超时效果：true=清除，false=保留原版");
            map.put("removeFormLock", removeFormLockEnabled);
            map.put("_comment_penaltyEnabled", "吃瘪系统总开关：true=开启，false=关闭");
            map.put("penaltyEnabled", penaltyEnabled);
            map.put("_comment_penaltyThreshold", "吃瘪触发血量阈值（满血 20，6=3颗心）");
            map.put("penaltyThreshold", penaltyThreshold);
            map.put("_comment_penaltyResetHealth", "吃瘪后恢复到多少血量");
            map.put("penaltyResetHealth", penaltyResetHealth);
            map.put("_comment_penaltyCooldownSeconds", "吃瘪冷却时间（秒）");
            map.put("penaltyCooldownSeconds", penaltyCooldownSeconds);
            map.put("_comment_explosionPower", "吃瘪爆炸强度（0=关闭爆炸）");
            map.put("explosionPower", explosionPower);
            map.put("_comment_knockbackStrength", "吃瘪击退强度（0=关闭击退）");
            map.put("knockbackStrength", knockbackStrength);
            map.put("_comment_creativeImmune", "创造模式是否免疫吃瘪");
            map.put("creativeImmune", creativeImmune);
            map.put("_comment_penaltyLinesEnabled", "吃瘪台词开关");
            map.put("penaltyLinesEnabled", penaltyLinesEnabled);
            map.put("_comment_transformLinesEnabled", "变身台词开关");
            map.put("transformLinesEnabled", transformLinesEnabled);
            map.put("_comment_switchCooldownTicks", "玩家切换形态的连按保护（tick，20 tick=1秒）");
            map.put("switchCooldownTicks", switchCooldownTicks);
            map.put("_comment_mobSkillsEnabled", "怪物骑士自动放拳/踢总开关");
            map.put("mobSkillsEnabled", mobSkillsEnabled);
            map.put("_comment_timeStopSoundEnabled", "时之钟联动时停技能音效开关（开始正放+结束倒放）");
            map.put("timeStopSoundEnabled", timeStopSoundEnabled);
            map.put("_comment_mightyCombatEnabled", "玩家格斗动画开关（穿整套KRC盔甲+空手时播放格斗动画）");
            map.put("mightyCombatEnabled", mightyCombatEnabled);
            map.put("_comment_mobChampionArmorProtectEnabled", "Mob Champions盔甲保护：KRC骑士怪人或已穿KRC盔甲的怪物，不被Mob Champions替换盔甲");
            map.put("mobChampionArmorProtectEnabled", mobChampionArmorProtectEnabled);
            map.put("_comment_mobSkillCooldownTicks", "怪物骑士技能冷却（tick，300=15秒）");
            map.put("mobSkillCooldownTicks", mobSkillCooldownTicks);
            map.put("_comment_mobSkillInternalCooldownTicks", "怪物骑士额外内部冷却（tick，400=20秒）");
            map.put("mobSkillInternalCooldownTicks", mobSkillInternalCooldownTicks);
            map.put("_comment_penaltyLineChance", "吃瘪台词触发概率（0-100）");
            map.put("penaltyLineChance", penaltyLineChance);
            map.put("_comment_transformLineChance", "变身台词触发概率（0-100）");
            map.put("transformLineChance", transformLineChance);
            map.put("_comment_mobSkillPunchRange", "怪物骑士拳触发距离（格）");
            map.put("mobSkillPunchRange", mobSkillPunchRange);
            map.put("_comment_mobSkillKickRange", "怪物骑士踢触发距离（格）");
            map.put("mobSkillKickRange", mobSkillKickRange);
            map.put("_comment_mobSkillKickThreshold", "怪物骑士踢触发血量比例（0.5=目标血量一半）");
            map.put("mobSkillKickThreshold", mobSkillKickThreshold);
            map.put("_comment_mobSkillCheckInterval", "怪物技能触发判定间隔（tick）");
            map.put("mobSkillCheckInterval", mobSkillCheckInterval);
            map.put("_comment_mobSkillFallProtectionTicks", "怪物技能摔落保护时长（tick）");
            map.put("mobSkillFallProtectionTicks", mobSkillFallProtectionTicks);
            map.put("_comment_mobSkillKickJumpHeight", "怪物骑士踢起跳高度");
            map.put("mobSkillKickJumpHeight", mobSkillKickJumpHeight);
            map.put("_comment_mobSkillKickForward", "怪物骑士踢前冲距离");
            map.put("mobSkillKickForward", mobSkillKickForward);
            map.put("_comment_mobSkillPunchJumpHeight", "怪物骑士拳起跳高度");
            map.put("mobSkillPunchJumpHeight", mobSkillPunchJumpHeight);
            map.put("_comment_mobSkillPunchForward", "怪物骑士拳前冲距离");
            map.put("mobSkillPunchForward", mobSkillPunchForward);
            map.put("_comment_mobSkillWindupTicks", "你寿发动前摆动作时长（tick）");
            map.put("mobSkillWindupTicks", mobSkillWindupTicks);
            map.put("_comment_mobSkillPunchWindupTicks", "拳技发动前摆动作时长（tick）");
            map.put("mobSkillPunchWindupTicks", mobSkillPunchWindupTicks);
            map.put("_comment_mobSkillKickJumpOverride", "踢技跳跃高度覆盖值");
            map.put("mobSkillKickJumpOverride", mobSkillKickJumpOverride);
            map.put("_comment_penaltyEquipLockSeconds", "吃瘪后禁止穿甲时长（秒）");
            map.put("penaltyEquipLockSeconds", penaltyEquipLockSeconds);
            map.put("_comment_lineDisplayRedelayTicks", "台词延长显示重发间隔（tick，40=2秒，配合原版3秒共约5秒）");
            map.put("lineDisplayRedelayTicks", lineDisplayRedelayTicks);
            map.put("_comment_removeFormLockClearIntervalTicks", "形态禁止兜底清除间隔（tick）");
            map.put("removeFormLockClearIntervalTicks", removeFormLockClearIntervalTicks);
            map.put("_comment_hudEnabled", "HUD 技能图标总开关");
            map.put("hudEnabled", hudEnabled);
            map.put("_comment_hudTransformCheckInterval", "HUD 变身状态兜底刷新间隔（tick）");
            map.put("hudTransformCheckInterval", hudTransformCheckInterval);
            map.put("_comment_mouseWheelSwitchRequiresHold", "滚轮切换是否需要按住 Ctrl+V（true=按住才可用，false=裸滚轮也可切换）");
            map.put("mouseWheelSwitchRequiresHold", mouseWheelSwitchRequiresHold);
            map.put("_comment_switchPreviewHud", "是否显示左下角形态预览 HUD");
            map.put("switchPreviewHud", switchPreviewHud);
            map.put("_comment_switchOnKeyRelease", "松开 Ctrl+V 后确认切换（true=松开切换，false=滚动立即切换）");
            map.put("switchOnKeyRelease", switchOnKeyRelease);
            map.put("_comment_replaceFlyWithGlide", "飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果");
            map.put("replaceFlyWithGlide", replaceFlyWithGlide);
            map.put("_comment_mightyCombatBaseDamageMin", "格斗基础伤害下限（无攻击 buff 时随机下限）");
            map.put("mightyCombatBaseDamageMin", mightyCombatBaseDamageMin);
            map.put("_comment_mightyCombatBaseDamageMax", "格斗基础伤害上限（无攻击 buff 时随机上限）");
            map.put("mightyCombatBaseDamageMax", mightyCombatBaseDamageMax);
            map.put("_comment_mightyCombatAirMultMin", "空中跳跃拳伤害倍率下限");
            map.put("mightyCombatAirMultMin", mightyCombatAirMultMin);
            map.put("_comment_mightyCombatAirMultMax", "空中跳跃拳伤害倍率上限");
            map.put("mightyCombatAirMultMax", mightyCombatAirMultMax);
            map.put("_comment_mightyCombatHeavyMultMin", "重击（终击拳/重拳）伤害倍率下限");
            map.put("mightyCombatHeavyMultMin", mightyCombatHeavyMultMin);
            map.put("_comment_mightyCombatHeavyMultMax", "重击（终击拳/重拳）伤害倍率上限");
            map.put("mightyCombatHeavyMultMax", mightyCombatHeavyMultMax);
            map.put("_comment_kabutoBulletEnabled", "甲斗子弹时间总开关：true=开启（甲斗形态拳键 F 触发 BULLET，需装 timeclock），false=关闭回落通用骑士拳");
            map.put("kabutoBulletEnabled", kabutoBulletEnabled);
            map.put("_comment_kabutoBulletDurationTicks", "甲斗子弹时间时长（tick，140=7秒，timeclock 变速到期自动恢复）");
            map.put("kabutoBulletDurationTicks", kabutoBulletDurationTicks);
            map.put("_comment_faizSymbolDurationTicks", "555骑士踢∅符号持续时间（tick，20=1秒）");
            map.put("faizSymbolDurationTicks", faizSymbolDurationTicks);
            map.put("_comment_faizSymbolParticleCount", "555骑士踢∅符号粒子数量");
            map.put("faizSymbolParticleCount", faizSymbolParticleCount);
            map.put("_comment_faizSymbolParticleSize", "555骑士踢∅符号粒子大小");
            map.put("faizSymbolParticleSize", faizSymbolParticleSize);
            map.put("_comment_faizSymbolRadius", "555骑士踢∅符号半径（格）");
            map.put("faizSymbolRadius", faizSymbolRadius);
            map.put("_comment_faizSymbolColorRed", "555骑士踢∅符号颜色-红（0-255）");
            map.put("faizSymbolColorRed", faizSymbolColorRed);
            map.put("_comment_faizSymbolColorGreen", "555骑士踢∅符号颜色-绿（0-255）");
            map.put("faizSymbolColorGreen", faizSymbolColorGreen);
            map.put("_comment_faizSymbolColorBlue", "555骑士踢∅符号颜色-蓝（0-255）");
            map.put("faizSymbolColorBlue", faizSymbolColorBlue);
            // Replaces the whole file in one write. Values go out as JSON booleans and numbers,
            // which matches what loadSettings accepts on the next read.
            Files.writeString(file, GSON.toJson(map), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only logged: the in-memory values stay in effect even when they could not be
            // persisted.
            GenericHenshinMod.LOGGER.warn("Failed to save settings.json: {}", e.toString());
        }
    }

    /**
     * Pattern matching instanceof is false for null, so absent keys and JSON nulls both return the
     * fallback, as does a string such as "true".
     */
    private static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean b ? b : fallback;
    }

    /**
     * Any Number is accepted and narrowed. Example: 300.0 read from JSON becomes 300, and 2.7
     * becomes 2.
     */
    private static int intValue(Object value, int fallback) {
        return value instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * Accepts whole numbers too: a JSON 1 becomes 1.0.
     */
    private static double doubleValue(Object value, double fallback) {
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    /** true=清除 KRC 形态禁止/超时效果。 */
    public static boolean isRemoveFormLockEnabled() {
        return removeFormLockEnabled;
    }

    /**
     * Writes settings.json right away through saveSettings, so toggling this flag causes an
     * immediate disk write.
     */
    public static void setRemoveFormLockEnabled(boolean enabled) {
        removeFormLockEnabled = enabled;
        saveSettings();
    }

    public static boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    public static int getPenaltyThreshold() {
        return penaltyThreshold;
    }

    public static int getPenaltyResetHealth() {
        return penaltyResetHealth;
    }

    public static int getPenaltyCooldownSeconds() {
        return penaltyCooldownSeconds;
    }

    public static int getExplosionPower() {
        return explosionPower;
    }

    public static int getKnockbackStrength() {
        return knockbackStrength;
    }

    public static boolean isCreativeImmune() {
        return creativeImmune;
    }

    public static boolean isPenaltyLinesEnabled() {
        return penaltyLinesEnabled;
    }

    public static boolean isTransformLinesEnabled() {
        return transformLinesEnabled;
    }

    public static int getSwitchCooldownTicks() {
        return switchCooldownTicks;
    }

    public static boolean isMobSkillsEnabled() {
        return mobSkillsEnabled;
    }

    public static boolean isTimeStopSoundEnabled() {
        return timeStopSoundEnabled;
    }

    public static boolean isMightyCombatEnabled() {
        return mightyCombatEnabled;
    }

    public static boolean isMobChampionArmorProtectEnabled() {
        return mobChampionArmorProtectEnabled;
    }

    public static int getMobSkillCooldownTicks() {
        return mobSkillCooldownTicks;
    }

    public static int getMobSkillInternalCooldownTicks() {
        return mobSkillInternalCooldownTicks;
    }

    public static int getPenaltyLineChance() {
        return penaltyLineChance;
    }

    public static int getTransformLineChance() {
        return transformLineChance;
    }

    public static int getMobSkillPunchRange() {
        return mobSkillPunchRange;
    }

    public static double getMobSkillKickThreshold() {
        return mobSkillKickThreshold;
    }

    public static int getMobSkillCheckInterval() {
        return mobSkillCheckInterval;
    }

    public static int getMobSkillFallProtectionTicks() {
        return mobSkillFallProtectionTicks;
    }

    public static double getMobSkillKickJumpHeight() {
        return mobSkillKickJumpHeight;
    }

    public static double getMobSkillKickForward() {
        return mobSkillKickForward;
    }

    public static double getMobSkillPunchJumpHeight() {
        return mobSkillPunchJumpHeight;
    }

    public static double getMobSkillPunchForward() {
        return mobSkillPunchForward;
    }

    public static int getPenaltyEquipLockSeconds() {
        return penaltyEquipLockSeconds;
    }

    public static int getLineDisplayRedelayTicks() {
        return lineDisplayRedelayTicks;
    }

    public static int getRemoveFormLockClearIntervalTicks() {
        return removeFormLockClearIntervalTicks;
    }

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    public static int getHudTransformCheckInterval() {
        return hudTransformCheckInterval;
    }

    public static boolean isMouseWheelSwitchRequiresHold() {
        return mouseWheelSwitchRequiresHold;
    }

    public static boolean isSwitchPreviewHud() {
        return switchPreviewHud;
    }

    public static boolean isSwitchOnKeyRelease() {
        return switchOnKeyRelease;
    }

    // ---- weapon_mappings.json：形态 → 限定武器 ---------------------------

    public static synchronized void loadWeaponMappings() {
        // Set before anything is read, so it signals that loading was attempted even when the file
        // read fails below.
        mappingsLoaded = true;
        // Cleared first so a reload drops entries from the previous load before the defaults and
        // file entries go back in.
        weaponMappings.clear();

        // 内置默认映射，文件中的条目随后覆盖
        putDefault("kamenridercraft:kuuga_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:kuuga_rising_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_rising_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_rising_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:rx_core", "kamenridercraft:revolcane");
        putDefault("kamenridercraft:robo_core", "kamenridercraft:vortech_shooter");
        putDefault("kamenridercraft:bio_core", "kamenridercraft:bio_blade");
        putDefault("kamenridercraft:agito_storm", "kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_flame", "kamenridercraft:flame_saber");
        putDefault("kamenridercraft:agito_trinity", "kamenridercraft:flame_saber,kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_shining", "kamenridercraft:shining_caliber");
        putDefault("kamenridercraft:speedshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:wildshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:technicshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:deadheatshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:formulashift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:mighty_action_x_gashat", "kamenridercraft:gashacon_breaker");
        putDefault("kamenridercraft:rising_hopper_progrisekey", "kamenridercraft:progrise_hopper_blade");
        putDefault("kamenridercraft:decade_card", "kamenridercraft:ride_booker");
        putDefault("kamenridercraft:geats_rider_core_id", "kamenridercraft:magnum_shooter_40x");

        // Because the defaults were put first, any form the file does not list keeps its built-in
        // weapon list.
        Path file = dir().resolve("weapon_mappings.json");
        // With no file yet, a debounced save is scheduled that writes the defaults about 40 server
        // ticks later, or at server stop.
        if (!Files.exists(file)) {
            saveWeaponMappings();
            return;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
            Map<String, List<String>> map = GSON.fromJson(json, type);
            if (map != null) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    // Entries with a null key, a null list or an empty list are skipped and leave
                    // any default for that form in place. A non-empty file list replaces the
                    // default list for that form as a whole; the two lists are not merged.
                    if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        // Copied into a fresh ArrayList because callers may change the lists in
                        // place through weaponMappings().
                        weaponMappings.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // On a read or parse failure the map holds the defaults plus any entries copied before
            // the error. No save is scheduled, so the file on disk is left as it was.
            GenericHenshinMod.LOGGER.warn("Failed to load weapon_mappings.json: {}", e.toString());
        }
    }

    /**
     * Splits a comma-separated list, trims each piece and drops empty pieces. Example: "a, b,,c"
     * gives [a, b, c] in that order.
     */
    private static void putDefault(String form, String weapons) {
        List<String> list = new ArrayList<>();
        for (String w : weapons.split(",")) {
            String t = w.trim();
            if (!t.isEmpty()) list.add(t);
        }
        weaponMappings.put(form, list);
    }

    /** 去抖落盘：只标记 dirty 并把倒计重置为 40 tick，由 onServerTick 到期统一写盘，
     *  ServerStoppingEvent 时 flush 兜底。 */
    public static synchronized void saveWeaponMappings() {
        // Calls in quick succession only push the deadline back: saves at tick 0 and tick 30 lead
        // to a single write at about tick 70.
        weaponMappingsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Serializes the live map under the class lock, so it cannot overlap a synchronized load or
     * flush.
     */
    private static synchronized void writeWeaponMappings() {
        try {
            Files.createDirectories(dir());
            // Always writes to the global folder, whatever worldDir is set to.
            Files.writeString(dir().resolve("weapon_mappings.json"), GSON.toJson(weaponMappings), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save weapon_mappings.json: {}", e.toString());
        }
    }

    /**
     * Lets callers tell whether the weapon map has had its first load, as distinct from being
     * empty.
     */
    public static boolean mappingsLoaded() {
        return mappingsLoaded;
    }

    /** form id → 限定武器 id 列表（有序）。Mutable，调用方直接改后 {@link #saveWeaponMappings()}。 */
    public static Map<String, List<String>> weaponMappings() {
        // Returns the live map itself, not a copy, so changes are seen by every caller straight
        // away but reach disk only after saveWeaponMappings.
        return weaponMappings;
    }

    /** 设置一条 form→限定武器映射并落盘。list 空/null → 移除该条。 */
    public static void setWeaponMapping(String formId, List<String> weaponIds) {
        // An empty list is treated as removal. A non-empty list is copied, so the caller's list
        // can be changed later without touching the stored mapping.
        if (weaponIds == null || weaponIds.isEmpty()) {
            weaponMappings.remove(formId);
        } else {
            weaponMappings.put(formId, new ArrayList<>(weaponIds));
        }
        saveWeaponMappings();
    }

    // ---- remembered_forms.json：玩家形态记忆（随存档）-------------------

    public static synchronized void loadRememberedForms() {
        // Cleared before the existence check, so loading for a world with no file leaves no
        // players carried over from the previous world.
        Path file = worldDataDir().resolve("remembered_forms.json");
        rememberedForms.clear();
        if (!Files.exists(file)) {
            return;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
            Map<String, List<String>> map = GSON.fromJson(json, type);
            if (map != null) {
                // A null list for a player becomes an empty list, and every list is copied into an
                // ArrayList so it can be changed.
                map.forEach((uuid, forms) -> rememberedForms.put(uuid, forms == null ? new ArrayList<>() : new ArrayList<>(forms)));
            }
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to load remembered_forms.json: {}", e.toString());
        }
    }

    /**
     * Shares saveDelayTicks with the other debounced saves, so any of them resets the one
     * countdown and all dirty files are written together.
     */
    public static synchronized void saveRememberedForms() {
        rememberedFormsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeRememberedForms() {
        try {
            // The target folder is resolved when the write runs, so it follows the worldDir set at
            // flush time.
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("remembered_forms.json"), GSON.toJson(rememberedForms), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save remembered_forms.json: {}", e.toString());
        }
    }

    /** uuid → 已记忆形态 id 列表。Mutable。 */
    public static List<String> rememberedForms(UUID uuid) {
        // computeIfAbsent stores the empty list it creates, so even a plain lookup adds an entry
        // for the player. On the next save that entry is written as [].
        return rememberedForms.computeIfAbsent(uuid.toString(), id -> new ArrayList<>());
    }

    /** 记忆一个形态（去重）；新增时落盘。 */
    public static void rememberForm(UUID uuid, String formId) {
        // The contains check makes repeated calls with the same form harmless, and disk work is
        // scheduled only when the list actually grows.
        List<String> list = rememberedForms(uuid);
        if (!list.contains(formId)) {
            list.add(formId);
            saveRememberedForms();
        }
    }

    // ---- form_weapons.json：形态武器数据（Base64，随存档）---------------

    private static final Map<String, String> formWeaponB64 = new ConcurrentHashMap<>();

    /** 合法键恰好含两个 '|'，且第一段与中间段非空。 */
    private static boolean validFormWeaponKey(String key) {
        // Example keys: "a|b|c" and "a|b|" are accepted because the last segment may be empty.
        // "|b|c", "a||c" and "a|b|c|d" are rejected.
        if (key == null) {
            return false;
        }
        int firstSep = key.indexOf('|');
        // A result of -1 means there is no separator, and 0 means the first segment is empty; both
        // fail this test.
        if (firstSep <= 0) {
            return false;
        }
        int secondSep = key.indexOf('|', firstSep + 1);
        // secondSep must lie at least two places after firstSep, so the middle segment holds at
        // least one character. The final indexOf must find no third '|'.
        return secondSep > firstSep + 1 && key.indexOf('|', secondSep + 1) < 0;
    }

    /**
     * Values are kept as the stored strings; nothing is decoded here.
     */
    public static synchronized void loadFormWeapons() {
        Path file = worldDataDir().resolve("form_weapons.json");
        formWeaponB64.clear();
        if (!Files.exists(file)) {
            return;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> map = GSON.fromJson(json, type);
            if (map != null) {
                map.forEach((k, v) -> {
                    // Entries with a malformed key or a null value are dropped without a log
                    // message. They also disappear from the file on the next write.
                    if (validFormWeaponKey(k) && v != null) {
                        formWeaponB64.put(k, v);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to load form_weapons.json: {}", e.toString());
        }
    }

    /**
     * Same debounce as the other two data files; see onServerTick.
     */
    public static synchronized void saveFormWeapons() {
        formWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeFormWeapons() {
        try {
            Files.createDirectories(worldDataDir());
            // Written as a flat key → string JSON object, the same shape loadFormWeapons reads
            // back.
            Files.writeString(worldDataDir().resolve("form_weapons.json"), GSON.toJson(formWeaponB64), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save form_weapons.json: {}", e.toString());
        }
    }

    /** 立刻把三类去抖 dirty 数据落盘；非 dirty 幂等。 */
    public static synchronized void flushPendingSaves() {
        // Each file is written only when its own flag is raised, so a flush that follows only a
        // form weapon change leaves the other two files alone.
        if (weaponMappingsDirty) {
            writeWeaponMappings();
            weaponMappingsDirty = false;
        }
        if (rememberedFormsDirty) {
            writeRememberedForms();
            rememberedFormsDirty = false;
        }
        if (formWeaponsDirty) {
            writeFormWeapons();
            formWeaponsDirty = false;
        }
        // Resetting the counter stops onServerTick from counting down again until the next save
        // request.
        saveDelayTicks = 0;
    }

    /**
     * 去抖倒计：服务器 tick 内倒计到 {@code saveDelayTicks} 归零时统一落盘。
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This check runs on every server tick, so the common case of no pending work costs one
        // comparison.
        if (saveDelayTicks <= 0) {
            return; // 无待写入
        }
        if (weaponMappingsDirty || rememberedFormsDirty || formWeaponsDirty) {
            // Example: a save request sets the counter to 40. Forty later ticks bring it to 0, and
            // the flush runs on that fortieth tick.
            saveDelayTicks--;
            if (saveDelayTicks <= 0) {
                flushPendingSaves();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Writes any debounced changes still waiting so they are not lost on shutdown. The
        // per-world files go to whatever worldDir is set at this point.
        flushPendingSaves();
    }

    public static String getFormWeaponB64(String key) {
        // Null when no entry exists for the key.
        return formWeaponB64.get(key);
    }

    public static void setFormWeaponB64(String key, String b64) {
        // Replaces any earlier value for the key and schedules a debounced write.
        formWeaponB64.put(key, b64);
        saveFormWeapons();
    }

    public static void removeFormWeaponB64(String key) {
        // A save is scheduled only when an entry was really removed, so removing an absent key
        // causes no disk work.
        if (formWeaponB64.remove(key) != null) {
            saveFormWeapons();
        }
    }

    // ---- 踢技模式（纯内存，默认开启）-------------------------------------

    public static boolean kickMode(UUID uuid) {
        // A missing entry counts as on. Example: a player who never called setKickMode gets true;
        // after setKickMode(uuid, false) they get false until restart or clearPlayer.
        Boolean mode = kickMode.get(uuid);
        return mode == null || mode;
    }

    public static void setKickMode(UUID uuid, boolean kick) {
        // Memory only: nothing is written to disk.
        kickMode.put(uuid, kick);
    }

    // ---- 上次使用形态（纯内存）-------------------------------------------

    /** uuid + serialId 最后使用的形态 id，未选过 → null。 */
    public static String lastForm(UUID uuid, String serialId) {
        // Returns null when this player has not stored a form for this serial id.
        return lastForm.get(lastFormKey(uuid, serialId));
    }

    public static void setLastForm(UUID uuid, String serialId, String formId) {
        // A later call for the same player and serial id overwrites the earlier form.
        lastForm.put(lastFormKey(uuid, serialId), formId);
    }

    private static String lastFormKey(UUID uuid, String serialId) {
        // Joins the UUID's string form and the serial id with '|'. A UUID string has a fixed
        // length of 36 characters, so the prefix match in clearPlayer cannot catch another
        // player's keys.
        return uuid + "|" + serialId;
    }

    /**
     * Clears this player's in-memory entries from three maps. Nothing is marked dirty, so the
     * remembered_forms file is not rewritten by this call.
     */
    public static void clearPlayer(UUID uuid) {
        kickMode.remove(uuid);
        String prefix = uuid + "|";
        // Removes every lastForm key for this player across all serial ids in one pass, using the
        // "uuid|" prefix that lastFormKey builds.
        lastForm.keySet().removeIf(key -> key.startsWith(prefix));
        rememberedForms.remove(uuid.toString());
    }

    // ---- 常规设置（settings.json）----------------------------------------

    /** true=清除 KRC 形态禁止/超时效果，false=保留原版行为。 */
    private static volatile boolean removeFormLockEnabled = true;
    /** 吃瘪系统总开关。 */
    private static volatile boolean penaltyEnabled = true;
    /** 吃瘪触发血量阈值。满血 20，6 = 3 颗心。 */
    private static volatile int penaltyThreshold = 6;
    /** 吃瘪后恢复到的血量。默认 6。 */
    private static volatile int penaltyResetHealth = 6;
    /** 吃瘪冷却秒数。 */
    private static volatile int penaltyCooldownSeconds = 60;
    /** 吃瘪爆炸强度（0=关闭爆炸）。 */
    private static volatile int explosionPower = 2;
    /** 吃瘪击退强度（0=关闭击退）。 */
    private static volatile int knockbackStrength = 2;
    /** 创造模式免疫吃瘪。 */
    private static volatile boolean creativeImmune = true;
    /** 吃瘪台词开关。 */
    private static volatile boolean penaltyLinesEnabled = true;
    /** 变身台词开关。 */
    private static volatile boolean transformLinesEnabled = true;
    /** 玩家切换形态的连按保护（tick）。 */
    private static volatile int switchCooldownTicks = 40;
    /** 怪物骑士自动放拳/踢总开关。 */
    private static volatile boolean mobSkillsEnabled = true;
    /** 时之钟联动时停技能音效开关（开始正放+结束倒放）。默认开。 */
    private static volatile boolean timeStopSoundEnabled = true;
    /**
     * Like the other settings fields, it is volatile so getters on any thread see the value last
     * set by loadSettings. It is read and written under the key "mightyCombatEnabled" and defaults
     * to true.
     */
    private static volatile boolean mightyCombatEnabled = true;
    /**
     * Read and written under the key "mobChampionArmorProtectEnabled" in settings.json; defaults
     * to true.
     */
    private static volatile boolean mobChampionArmorProtectEnabled = true;

    /** 怪物骑士技能冷却（tick）。 */
    private static volatile int mobSkillCooldownTicks = 300;
    /** 怪物骑士额外内部冷却（tick）。 */
    private static volatile int mobSkillInternalCooldownTicks = 400;
    /** 吃瘪台词触发概率（0-100）。 */
    private static volatile int penaltyLineChance = 50;
    /** 变身台词触发概率（0-100）。 */
    private static volatile int transformLineChance = 50;
    /** 怪物骑士拳触发距离。 */
    private static volatile int mobSkillPunchRange = 4;
    /** 怪物骑士踢触发距离。 */
    private static volatile int mobSkillKickRange = 6;
    /** 怪物骑士踢触发血量比例。 */
    private static volatile double mobSkillKickThreshold = 0.5;
    /** 怪物技能触发判定间隔（tick）。 */
    private static volatile int mobSkillCheckInterval = 10;
    /** 怪物技能摔落保护时长（tick）。 */
    private static volatile int mobSkillFallProtectionTicks = 120;
    /** 怪物骑士踢起跳高度。 */
    private static volatile double mobSkillKickJumpHeight = 0.45;
    /** 怪物骑士踢前冲距离。 */
    private static volatile double mobSkillKickForward = 0.7;
    /** 怪物骑士拳起跳高度。 */
    private static volatile double mobSkillPunchJumpHeight = 0.45;
    /** 怪物骑士拳前冲距离。 */
    private static volatile double mobSkillPunchForward = 0.6;
    /** 踢技发动前摆动作时长（tick）。 */
    private static volatile int mobSkillWindupTicks = 15;
    /** 拳技发动前摆动作时长（tick）。 */
    private static volatile int mobSkillPunchWindupTicks = 5;
    /** 踢技跳跃高度覆盖值。 */
    private static volatile double mobSkillKickJumpOverride = 0.98;
    /** 吃瘪后禁止穿甲时长（秒）。 */
    private static volatile int penaltyEquipLockSeconds = 20;
    /** 台词延长显示重发间隔（tick）。 */
    private static volatile int lineDisplayRedelayTicks = 40;
    /** 形态禁止兜底清除间隔（tick）。 */
    private static volatile int removeFormLockClearIntervalTicks = 20;
    /** HUD 技能图标总开关。 */
    private static volatile boolean hudEnabled = true;
    /** HUD 变身状态兜底刷新间隔（tick）。 */
    private static volatile int hudTransformCheckInterval = 10;

    /** true=滚轮必须按住 Ctrl+V，false=裸滚轮也可切换。 */
    private static volatile boolean mouseWheelSwitchRequiresHold = true;
    /** 是否显示左下角形态预览 HUD。 */
    private static volatile boolean switchPreviewHud = true;
    /** true=松开 Ctrl+V 后确认切换。 */
    private static volatile boolean switchOnKeyRelease = true;

    /** 飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果。 */
    private static volatile boolean replaceFlyWithGlide = true;

    /** 格斗基础伤害下限（无攻击 buff 时随机下限）。 */
    private static volatile int mightyCombatBaseDamageMin = 3;
    /** 格斗基础伤害上限（无攻击 buff 时随机上限）。 */
    private static volatile int mightyCombatBaseDamageMax = 6;
    /** 空中跳跃拳伤害倍率下限。 */
    private static volatile double mightyCombatAirMultMin = 1.5;
    /** 空中跳跃拳伤害倍率上限。 */
    private static volatile double mightyCombatAirMultMax = 2.0;
    /** 重击（终击拳/重拳）伤害倍率下限。 */
    private static volatile double mightyCombatHeavyMultMin = 1.5;
    /** 重击（终击拳/重拳）伤害倍率上限。 */
    private static volatile double mightyCombatHeavyMultMax = 2.5;

    /** 甲斗子弹时间总开关：true=开启（需装 timeclock），false=关闭回落通用骑士拳。 */
    private static volatile boolean kabutoBulletEnabled = true;
    /** 甲斗子弹时间时长（tick）。默认 7 秒=140 tick。 */
    private static volatile int kabutoBulletDurationTicks = 140;

    /** 555 骑士踢 ∅ 符号持续时间（tick）。默认 20=1 秒。 */
    private static volatile int faizSymbolDurationTicks = 20;
    /** 555 骑士踢 ∅ 符号粒子数量。默认 150。 */
    private static volatile int faizSymbolParticleCount = 150;
    /** 555 骑士踢 ∅ 符号粒子大小。默认 1.2。 */
    private static volatile double faizSymbolParticleSize = 1.2;
    /** 555 骑士踢 ∅ 符号半径（格）。默认 1.0。 */
    private static volatile double faizSymbolRadius = 1.0;
    /** 555 骑士踢 ∅ 符号颜色-红（0-255）。默认 255。 */
    private static volatile int faizSymbolColorRed = 255;
    /** 555 骑士踢 ∅ 符号颜色-绿（0-255）。默认 34。 */
    private static volatile int faizSymbolColorGreen = 34;
    /** 555 骑士踢 ∅ 符号颜色-蓝（0-255）。默认 34。 */
    private static volatile int faizSymbolColorBlue = 34;

    /** 去抖写盘剩余 tick。 */
    private static int saveDelayTicks = 0;
    /**
     * Raised by saveWeaponMappings and cleared by flushPendingSaves after the write. The other two
     * flags work the same way for their own files.
     */
    private static boolean weaponMappingsDirty = false;
    private static boolean rememberedFormsDirty = false;
    private static boolean formWeaponsDirty = false;

    /** 怪物骑士踢触发距离。 */
    public static int getMobSkillKickRange() { return mobSkillKickRange; }
    /** 踢技发动前摆动作时长（tick）。 */
    public static int getMobSkillWindupTicks() { return mobSkillWindupTicks; }
    /** 拳技发动前摆动作时长（tick）。 */
    public static int getMobSkillPunchWindupTicks() { return mobSkillPunchWindupTicks; }
    /** 踢技跳跃高度覆盖值。 */
    public static double getMobSkillKickJumpOverride() { return mobSkillKickJumpOverride; }

    /**
     * 飞行替换滑翔 buff 开关。true=飞行效果替换成滑翔，false=保留飞行效果。
     */
    public static boolean isReplaceFlyWithGlideEnabled() {
        // The getter name ends in "Enabled", but the settings.json key is "replaceFlyWithGlide".
        return replaceFlyWithGlide;
    }

    /** 格斗基础伤害下限。 */
    public static int getMightyCombatBaseDamageMin() { return mightyCombatBaseDamageMin; }
    /** 格斗基础伤害上限。 */
    public static int getMightyCombatBaseDamageMax() { return mightyCombatBaseDamageMax; }
    /** 空中跳跃拳伤害倍率下限。 */
    public static double getMightyCombatAirMultMin() { return mightyCombatAirMultMin; }
    /** 空中跳跃拳伤害倍率上限。 */
    public static double getMightyCombatAirMultMax() { return mightyCombatAirMultMax; }
    /** 重击（终击拳/重拳）伤害倍率下限。 */
    public static double getMightyCombatHeavyMultMin() { return mightyCombatHeavyMultMin; }
    /** 重击（终击拳/重拳）伤害倍率上限。 */
    public static double getMightyCombatHeavyMultMax() { return mightyCombatHeavyMultMax; }

    /** 甲斗子弹时间总开关。 */
    public static boolean isKabutoBulletEnabled() { return kabutoBulletEnabled; }
    /** 甲斗子弹时间时长（tick）。 */
    public static int getKabutoBulletDurationTicks() { return kabutoBulletDurationTicks; }

    /** 555 骑士踢 ∅ 符号持续时间（tick）。 */
    public static int getFaizSymbolDurationTicks() { return faizSymbolDurationTicks; }
    /** 555 骑士踢 ∅ 符号粒子数量。 */
    public static int getFaizSymbolParticleCount() { return faizSymbolParticleCount; }
    /** 555 骑士踢 ∅ 符号粒子大小。 */
    public static double getFaizSymbolParticleSize() { return faizSymbolParticleSize; }
    /** 555 骑士踢 ∅ 符号半径（格）。 */
    public static double getFaizSymbolRadius() { return faizSymbolRadius; }
    /** 555 骑士踢 ∅ 符号颜色-红。 */
    public static int getFaizSymbolColorRed() { return faizSymbolColorRed; }
    /** 555 骑士踢 ∅ 符号颜色-绿。 */
    public static int getFaizSymbolColorGreen() { return faizSymbolColorGreen; }
    /** 555 骑士踢 ∅ 符号颜色-蓝。 */
    public static int getFaizSymbolColorBlue() { return faizSymbolColorBlue; }
}
