/*
 * Reads the punch and kick ability ids of a rider's current form through reflection, turning any
 * missing class or member into a false or null result rather than an exception. Each group of
 * handles is looked up once by a synchronized init method, whose first class field doubles as the
 * ready flag and is cleared again on failure so a later call retries. The public entry points run
 * initMinecraft before initGHCompat, because initGHCompat needs the ItemStack class that
 * initMinecraft loads. readAbilitiesForPlayer then walks from the belt in the feet slot to the
 * current form id, then to the registered form items, and readAbilityFromFormItem pulls one slot
 * from each item. Icon lookups are cached per ability name, misses included.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反射桥接：读取 Kamen Rider Craft 形态物品上的 ability 信息。
 *
 * <p>表格类别：
 * <ul>
 *   <li>普通 KRC RiderFormChangeItem — 走 getSlot{One,Two}Ability()</li>
 *   <li>WizardRingItem — 读 SPECIAL 字段</li>
 *   <li>RiderCardItem (Decade) — 递归读 summonForm，或 summonBelt 的 baseFormItem</li>
 * </ul>
 */
public final class FormAbilityHelper {

    private FormAbilityHelper() {}

    // ==================== RiderFormChangeItem（普通表格）====================
    private static Class<?> riderFormChangeItemClass;
    /**
     * Handles for the two no-argument getters on the form change item class; they are usable only
     * while riderFormChangeItemClass is non-null.
     */
    private static Method getSlotOneAbilityMethod;
    private static Method getSlotTwoAbilityMethod;

    /**
     * Returns true once the class and both getters resolve. On any failure the class field is
     * reset, so the early return at the top never reports success with missing handles, and the
     * next call tries again.
     */
    private static synchronized boolean initRiderFormChangeItem() {
        if (riderFormChangeItemClass != null) return true;
        try {
            riderFormChangeItemClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            getSlotOneAbilityMethod = riderFormChangeItemClass.getMethod("getSlotOneAbility");
            getSlotTwoAbilityMethod = riderFormChangeItemClass.getMethod("getSlotTwoAbility");
            return true;
        } catch (Throwable t) {
            riderFormChangeItemClass = null;
            return false;
        }
    }

    // ==================== RiderCardItem (Decade) ====================
    private static Class<?> riderCardItemClass;
    /**
     * summonForm and summonBelt are private fields of the card class, so they are found with
     * getDeclaredField and opened with setAccessible. baseFormItem is public on the driver class
     * and is found with getField.
     */
    private static Field summonFormField;
    private static Field summonBeltField;
    private static Field beltBaseFormItemField;

    /**
     * All four lookups must succeed; otherwise the sentinel is cleared and false is returned, so
     * callers never use a half-filled set.
     */
    private static synchronized boolean initRiderCardItem() {
        if (riderCardItemClass != null) return true;
        try {
            riderCardItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem");
            summonFormField = riderCardItemClass.getDeclaredField("summonForm");
            summonFormField.setAccessible(true);
            summonBeltField = riderCardItemClass.getDeclaredField("summonBelt");
            summonBeltField.setAccessible(true);
            // RiderDriverItem baseFormItem
            Class<?> rdiClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
            beltBaseFormItemField = rdiClass.getField("baseFormItem");
            return true;
        } catch (Throwable t) {
            riderCardItemClass = null;
            return false;
        }
    }

    // ==================== WizardRingItem ====================
    private static Class<?> wizardRingItemClass;
    /**
     * Public field read from each ring instance; its value is only ever used through toString, so
     * any field type works.
     */
    private static Field wizardSpecialField;

    private static synchronized boolean initWizardRingItem() {
        if (wizardRingItemClass != null) return true;
        try {
            wizardRingItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_2.wizard.WizardRingItem");
            wizardSpecialField = wizardRingItemClass.getField("SPECIAL");
            return true;
        } catch (Throwable t) {
            wizardRingItemClass = null;
            return false;
        }
    }

    /**
     * Both static kick methods take one LivingEntity. Both pairs are resolved together and guarded
     * by wRiderKicksClass alone.
     */
    private static Class<?> wRiderKicksClass;
    private static Method jokerMemoryKickMethod;
    private static Class<?> wizardRiderKicksClass;
    private static Method flameWizardKickMethod;

    /**
     * Fails as a whole if either kick class or method is missing, so directTriggerSpecial can call
     * both kicks or neither.
     */
    private static synchronized boolean initDirectKicks() {
        if (wRiderKicksClass != null) return true;
        try {
            wRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WRiderKicks");
            jokerMemoryKickMethod = wRiderKicksClass.getMethod("jokerMemoryKick", Class.forName("net.minecraft.world.entity.LivingEntity"));
            wizardRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WizardRiderKicks");
            flameWizardKickMethod = wizardRiderKicksClass.getMethod("flameWizardKick", Class.forName("net.minecraft.world.entity.LivingEntity"));
            return true;
        } catch (Throwable t) {
            wRiderKicksClass = null;
            return false;
        }
    }

    /**
     * 直接触发 KRC 踢击（反射调用 KRC 的 kick 静态方法）。
     * @return true 调用成功；false KRC 不可用或名字未匹配。
     */
    public static boolean directTriggerSpecial(Object player, String specialName) {
        // Only joker_memory_kick and wizard_kick_flame are recognised. Any other name, a null
        // argument, a failed lookup or an exception thrown by the kick itself yields false.
        if (player == null || specialName == null) return false;
        try {
            if ("joker_memory_kick".equals(specialName) && initDirectKicks()) {
                    // Static call with a null receiver; player must be a LivingEntity, otherwise
                    // invoke throws and the catch below returns false.
                    jokerMemoryKickMethod.invoke(null, player);
                    return true;
            } else if ("wizard_kick_flame".equals(specialName) && initDirectKicks()) {
                    flameWizardKickMethod.invoke(null, player);
                    return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    // ==================== Minecraft / LivingEntity ====================
    private static Class<?> livingEntityClass;
    /**
     * Besides these, initMinecraft also fills the ItemStack and registry handles declared further
     * down. Every method that touches a stack or the item registry therefore depends on
     * initMinecraft having returned true.
     */
    private static Method getItemBySlotMethod;
    /**
     * The FEET constant of EquipmentSlot; every belt read in this class goes through this slot.
     */
    private static Object equipmentSlotFeet;

    private static synchronized boolean initMinecraft() {
        if (livingEntityClass != null) return true;
        try {
            livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            getItemBySlotMethod = livingEntityClass.getMethod("getItemBySlot", Class.forName("net.minecraft.world.entity.EquipmentSlot"));
            equipmentSlotFeet = Class.forName("net.minecraft.world.entity.EquipmentSlot").getField("FEET").get(null);
            itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            itemStackIsEmptyMethod = itemStackClass.getMethod("isEmpty");
            itemStackGetItemMethod = itemStackClass.getMethod("getItem");

            builtInRegistriesClass = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            // Static BuiltInRegistries.ITEM instance, used as the receiver for registryGetMethod.
            itemRegistry = builtInRegistriesClass.getField("ITEM").get(null);

            // ResourceLocation.parse(String) → ResourceLocation
            Class<?> rlClass = Class.forName("net.minecraft.resources.ResourceLocation");
            resourceLocationParseMethod = rlClass.getMethod("parse", String.class);
            // get is looked up on the registry's runtime class with a ResourceLocation parameter,
            // so getFormItemById must pass a parsed location, not a raw string.
            registryGetMethod = itemRegistry.getClass().getMethod("get", rlClass);
            return true;
        } catch (Throwable t) {
            livingEntityClass = null; // 下次重新查找，不带着空句柄报成功
            return false;
        }
    }

    // ==================== ItemStack ====================
    private static Class<?> itemStackClass;
    private static Method itemStackIsEmptyMethod;
    private static Method itemStackGetItemMethod;
    private static Method itemStackGetUUIDMethod;

    // ==================== BuiltInRegistries (for ResourceLocation → Item) ====================
    private static Class<?> builtInRegistriesClass;
    private static Object itemRegistry;
    private static Method registryGetMethod;
    private static Method resourceLocationParseMethod;

    // ==================== GH: KrcCompat ====================
    private static Class<?> krcCompatClass;
    private static Method ensureBeltSerialMethod;
    private static Method isBeltMethod;
    private static Method isFormChangeItemMethod;
    private static Method getBeltBaseFormIdsMethod;
    private static Method getRiderNameMethod;
    private static Method getFormItemIdMethod;
    private static Class<?> henshinConfigClass;
    private static Method lastFormMethod; // HenshinConfig.lastForm(UUID, serialId)

    /**
     * Must run after initMinecraft. The ItemStack class passed to getMethod is only set there, and
     * while it is unset the lookups fail and this returns false.
     */
    private static synchronized boolean initGHCompat() {
        if (krcCompatClass != null) return true;
        try {
            krcCompatClass = Class.forName("com.example.generichenshin.compat.KrcCompat");
            ensureBeltSerialMethod = krcCompatClass.getMethod("ensureBeltSerial", itemStackClass);
            isBeltMethod = krcCompatClass.getMethod("isBelt", Class.forName("net.minecraft.world.item.Item"));
            isFormChangeItemMethod = krcCompatClass.getMethod("isFormChangeItem", Class.forName("net.minecraft.world.item.Item"));
            getBeltBaseFormIdsMethod = krcCompatClass.getMethod("getBeltBaseFormIds", Class.forName("net.minecraft.world.item.Item"));
            getRiderNameMethod = krcCompatClass.getMethod("getRiderName", Class.forName("net.minecraft.world.item.Item"));
            getFormItemIdMethod = krcCompatClass.getMethod("getFormItemId", itemStackClass, int.class);

            henshinConfigClass = Class.forName("com.example.generichenshin.config.HenshinConfig");
            lastFormMethod = henshinConfigClass.getMethod("lastForm", UUID.class, String.class);
            return true;
        } catch (Throwable t) {
            krcCompatClass = null;
            return false;
        }
    }

    // ==================== GH: ClientGameEvents ====================
    private static Class<?> clientGameEventsClass;
    /**
     * Private field of the client events class, opened with setAccessible. initClient only has to
     * succeed for getClientAbility to proceed.
     */
    private static Field switchCurrentFormIdField;

    private static synchronized boolean initClient() {
        if (clientGameEventsClass != null) return true;
        try {
            clientGameEventsClass = Class.forName("com.example.generichenshin.client.ClientGameEvents");
            switchCurrentFormIdField = clientGameEventsClass.getDeclaredField("switchCurrentFormId");
            switchCurrentFormIdField.setAccessible(true);
            return true;
        } catch (Throwable t) {
            clientGameEventsClass = null;
            return false;
        }
    }

    private static Class<?> clientAbilityUtilClass;
    private static Method returnAbilityIconMethod;

    /**
     * Resolves the static icon lookup used by getAbilityIcon. When this fails, getAbilityIcon
     * caches a miss for the requested name.
     */
    private static synchronized boolean initClientAbilityUtil() {
        if (clientAbilityUtilClass != null) return true;
        try {
            clientAbilityUtilClass = Class.forName("com.kelco.kamenridercraft.abilities.ClientAbilityUtil");
            returnAbilityIconMethod = clientAbilityUtilClass.getMethod("returnAbilityIcon", String.class);
            return true;
        } catch (Throwable t) {
            clientAbilityUtilClass = null;
            return false;
        }
    }

    // ==================== Client-side minecraft helpers ====================
    private static Class<?> minecraftClass;
    private static Method minecraftGetInstanceMethod;
    /**
     * Public field holding the local player. It can be null, and getClientPlayer passes that null
     * through.
     */
    private static Field minecraftPlayerField;

    private static synchronized boolean initClientMinecraft() {
        if (minecraftClass != null) return true;
        try {
            minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            minecraftGetInstanceMethod = minecraftClass.getMethod("getInstance");
            minecraftPlayerField = minecraftClass.getField("player");
            return true;
        } catch (Throwable t) {
            minecraftClass = null;
            return false;
        }
    }

    /**
     * Client-side: Minecraft.getInstance().player
     */
    private static Object getClientPlayer() {
        // Returns null when the client Minecraft class cannot be loaded, as on a dedicated server.
        // It also returns null when getInstance yields null or the player field is null.
        if (!initClientMinecraft()) return null;
        try {
            Object mc = minecraftGetInstanceMethod.invoke(null);
            if (mc == null) return null;
            return minecraftPlayerField.get(mc);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 检查实体装备的腰带是否为 Decade 腰带（类名或 rider 名含 decade）。 */
    private static boolean isDecadeBelt(Object living) {
        try {
            // Relies on initMinecraft and initGHCompat having succeeded earlier. While their
            // handles are still null, the invoke throws and the catch returns false.
            Object beltStack = getItemBySlotMethod.invoke(living, equipmentSlotFeet);
            if (beltStack == null || (boolean) itemStackIsEmptyMethod.invoke(beltStack)) return false;
            Object beltItem = itemStackGetItemMethod.invoke(beltStack);
            // Any belt whose fully qualified class name contains decade, in any case, matches
            // without a rider name lookup.
            String className = beltItem.getClass().getName().toLowerCase();
            if (className.contains("decade")) return true;
            // 也尝试 getRiderName 看是否包含 decade
            Object riderName = getRiderNameMethod.invoke(null, beltItem);
            return riderName != null && riderName.toString().toLowerCase().contains("decade");
        } catch (Throwable t) {
            return false;
        }
    }

    /** Client-side: 当前客户端 player 是否装备 Decade 腰带。 */
    private static boolean isDecadeClient() {
        Object player = getClientPlayer();
        return player != null && isDecadeBelt(player);
    }

    // ==================== 形态分类 hide flag ====================
    /** 拳击 hide 的 Decade 系主形态 id。 */
    private static final Set<String> DECADE_MAIN_FORMS = Set.of(
        "kamenridercraft:decade_card",
        "kamenridercraft:decade_cyan_card",
        "kamenridercraft:k_touch",
        "kamenridercraft:k_touch_strongest",
        "kamenridercraft:k_touch_21",
        "kamenridercraft:decade_violent_emotion_card",
        "kamenridercraft:dark_decade_card",
        "kamenridercraft:diend_card",
        "kamenridercraft:diend_chinomanako_card",
        "kamenridercraft:diend_power_up_card",
        "kamenridercraft:k_touch_diend"
    );

    /**
     * 当前 client 玩家的 formId；无玩家或解析失败返回 null。
     */
    private static String currentClientFormId() {
        // Reuses the server-side resolver on the client player, so the id comes from the same belt
        // serial and lastForm lookup. It works only after the init methods behind
        // resolveServerFormId have run.
        try {
            Object player = getClientPlayer();
            if (player == null) return null;
            return resolveServerFormId(player);
        } catch (Throwable t) { return null; }
    }

    public static boolean isDecadeMainForm() {
        String id = currentClientFormId();
        // The id is lowercased before the lookup because the set holds lowercase ids; for example
        // "KamenriderCraft:K_Touch" becomes "kamenridercraft:k_touch" and matches.
        return id != null && DECADE_MAIN_FORMS.contains(id.toLowerCase());
    }

    /** 拳击 hide：仅 Decade 系主形态。 */
    public static boolean shouldHidePunch() {
        // True only while the client player's resolved form id is one of the listed Decade-family
        // main forms.
        return isDecadeMainForm();
    }

    /** 踢击 hide：永远不 hide。 */
    public static boolean shouldHideKick() {
        // Constant false, so no form hides the kick.
        return false;
    }

    // ==================== Server-side formId resolution ====================

    /**
     * 解析玩家当前 formId：优先按腰带 serial 查 HenshinConfig.lastForm，
     * 否则回退腰带的第一个基础形态 id。无 serial 则返回 null。
     */
    private static String resolveServerFormId(Object player) {
        // Each step returns null on a miss: an empty or non-belt feet slot, or no serial. Only a
        // missing or empty lastForm entry falls back to the belt's first base form id.
        try {
            Object beltStack = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (beltStack == null || (boolean) itemStackIsEmptyMethod.invoke(beltStack)) return null;
            Object beltItem = itemStackGetItemMethod.invoke(beltStack);
            if (!(boolean) isBeltMethod.invoke(null, beltItem)) return null;

            // The stack's serial id keys the saved last form; a null serial ends resolution
            // without trying the base forms.
            String serialId = (String) ensureBeltSerialMethod.invoke(null, beltStack);
            if (serialId == null) return null;

            // getUUID is looked up again on every call instead of being cached with the other
            // handles.
            UUID pUuid = (UUID) livingEntityClass.getMethod("getUUID").invoke(player);
            String fid = (String) lastFormMethod.invoke(null, pUuid, serialId);
            if (fid != null && !fid.isEmpty()) return fid;

            List<?> baseIds = (List<?>) getBeltBaseFormIdsMethod.invoke(null, beltItem);
            // The first base id is converted with toString, so any element type yields its string
            // form.
            if (baseIds != null && !baseIds.isEmpty()) return baseIds.get(0).toString();
            return null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Returns null when the item has no rider name or any reflective call fails.
     * readAbilitiesForPlayer treats that null as neither W nor Decade.
     */
    private static String getRiderNameFromBelt(Object beltStack) {
        try {
            Object beltItem = itemStackGetItemMethod.invoke(beltStack);
            Object riderName = getRiderNameMethod.invoke(null, beltItem);
            return riderName != null ? riderName.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 按 formId 关键字为空的 kick 槽（result[1]）补上硬编码 ability。
     */
    private static void applyHardcodedAbility(String formId, String[] result) {
        if (formId == null) return;
        // Example: "kamenridercraft:w_cyclone_joker" with result[1] null gets joker_memory_kick,
        // and the wizard check then finds the slot filled and leaves it.
        // "kamenridercraft:flame_style" with an empty kick slot gets wizard_kick_flame. result[0]
        // is never touched, and a kick already read from an item is never replaced.
        String lower = formId.toLowerCase();
        // W 系形态：kick 槽补 joker_memory_kick
        if ((lower.contains("cyclone") || lower.contains("joker") || lower.contains("w_card")
             || lower.contains("w_cyclone") || lower.contains("w_joker"))
                && result[1] == null) {
            result[1] = "joker_memory_kick";
        }
        // Wizard 系形态：kick 槽补 wizard_kick_flame
        if ((lower.contains("wizard") || lower.contains("flame")
             || lower.contains("wizard_card"))
                && result[1] == null) {
            result[1] = "wizard_kick_flame";
        }
    }

    /**
     * 读取玩家当前形态的 punch / kick 槽 ability。
     * W / Decade 腰带聚合腰带上各形态物品及当前形态的 ability。
     * @return String[]{slotOneAbility (punch), slotTwoAbility (kick)}；任一槽未填 → null
     */
    private static String[] readAbilitiesForPlayer(Object player) {
        // Index 0 is punch and index 1 is kick. Both start null and stay null for an empty or
        // non-belt feet slot.
        String[] result = {null, null};
        try {
            Object beltStack = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (beltStack == null || (boolean) itemStackIsEmptyMethod.invoke(beltStack)) return result;
            Object beltItem = itemStackGetItemMethod.invoke(beltStack);
            if (!(boolean) isBeltMethod.invoke(null, beltItem)) return result;

            // W 系腰带检测（rider 名含 w，但排除 wizard）
            String riderName = getRiderNameFromBelt(beltStack);
            // Any rider name containing the letter w, unless it also contains wizard, takes the
            // aggregate path: "W" does, "Wizard" does not.
            boolean isW = riderName != null && riderName.toLowerCase().contains("w")
                    && !riderName.toLowerCase().contains("wizard");
            boolean isDecade;
            try { isDecade = isDecadeBelt(player); } catch (Throwable t) { isDecade = false; }
            boolean needAggregate = isW || isDecade;

            if (!needAggregate) {
                // 主路：当前 formId → 直接读形态物品 ability
                String fid = resolveServerFormId(player);
                Object formItem = getFormItemById(fid);
                result[0] = readAbilityFromFormItem(formItem, false);
                result[1] = readAbilityFromFormItem(formItem, true);
                applyHardcodedAbility(fid, result);
                return result;
            }
            // W / Decade 聚合路径：读腰带 0..7 号形态物品 id
            ArrayList<String> formIds = new ArrayList<>();
            // Indexes 0 through 7 are queried. An index that throws or returns null is skipped,
            // and duplicate ids are kept once in first-seen order.
            for (int i = 0; i < 8; i++) {
                try {
                    Object formIdRes = getFormItemIdMethod.invoke(null, beltStack, i);
                    if (formIdRes != null && !formIds.contains(formIdRes.toString())) {
                        formIds.add(formIdRes.toString());
                    }
                } catch (Throwable ignored) {}
            }
            // 当前形态也加入
            String fid = resolveServerFormId(player);
            // The current form is appended last, so form items stored on the belt take priority
            // over it for each slot.
            if (fid != null && !formIds.contains(fid)) formIds.add(fid);
            for (String fidx : formIds) {
                Object formItem = getFormItemById(fidx);
                String a1 = readAbilityFromFormItem(formItem, false);
                String a2 = readAbilityFromFormItem(formItem, true);
                // The first non-null value per slot wins. Because hardcoded kicks are applied
                // after each id, a W or Wizard keyword in an earlier id fills the kick slot before
                // later items are read.
                if (result[0] == null && a1 != null) result[0] = a1;
                if (result[1] == null && a2 != null) result[1] = a2;
                applyHardcodedAbility(fidx, result);
            }
        } catch (Throwable t) {
            // 宽捕获：任何意外失败都返回当前已读的 result。
        }
        // May be only partly filled if an exception stopped the loop midway.
        return result;
    }

    // ==================== Public API: server-side resolution ====================

    /**
     * 服务端 ability 解析入口。
     * @param serverPlayer MC 服务端 player（可为 null）
     * @param clientAbility client 发来的 ability id
     * @return 服务端应执行的 ability id；null = skip；输入 == 输出 = unchanged
     */
    public static String resolveServerAbility(Object serverPlayer, String clientAbility) {
        // When handles are missing, the client's ability is returned unchanged rather than
        // skipped.
        if (!initRiderFormChangeItem() || !initMinecraft() || !initGHCompat()) return clientAbility;
        if (serverPlayer == null || clientAbility == null) return clientAbility;

        try {
            String[] abilities = readAbilitiesForPlayer(serverPlayer);
            // Only rider_punch is ever rewritten. rider_kick comes back as is. For rider_punch
            // with a filled punch slot, a Decade belt returns that slot's id and any other belt
            // returns null, meaning skip; an empty punch slot returns rider_punch unchanged.
            String punchRes = "rider_punch".equals(clientAbility) ? abilities[0] : null;
            if (punchRes == null) {
                // 非 punch 或 punch 槽为空 → unchanged
                return clientAbility;
            }
            // 仅 Decade 腰带用 punch 槽结果覆盖，其余形态 skip。
            return isDecadeBelt(serverPlayer) ? punchRes : null;
        } catch (Throwable t) {
            // Fail safe: 反射失败时 degrade 为 client ability（unchanged），不静默吞掉 trigger。
            GenericHenshinMod.LOGGER.debug("resolveServerAbility failed: {}", t.toString());
            return clientAbility;
        }
    }

    /**
     * 客户端版本：读各槽 ability（client 侧自己的形态）。
     * @param slot 1=kick, 2=punch
     * @return ability 字符串；null = 无 ability（当前形态无此 kick/punch）
     */
    public static String getClientAbility(int slot) {
        // initClient is required here even though this method reads none of its handles. Any
        // failed init returns null.
        if (!initRiderFormChangeItem() || !initMinecraft() /* needed for reflection */ || !initGHCompat() || !initClient()) return null;
        try {
            Object player = getClientPlayer();
            if (player == null) return null;
            String[] abilities = readAbilitiesForPlayer(player);
            if (slot == 1) return abilities[1]; // kick = slot 1
            if (slot == 2) return abilities[0]; // punch = slot 2
            // Any slot number other than 1 or 2 returns null.
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 从 KRC 形态物品读单槽 ability：kickSlot=true 读 slot two（kick），否则读 slot one（punch）。
     */
    private static String readAbilityFromFormItem(Object formItem, boolean kickSlot) {
        if (formItem == null) return null;
        try {
            // 1. RiderFormChangeItem instanceof 检查 — getSlot{One,Two}Ability()
            if (initRiderFormChangeItem() && riderFormChangeItemClass.isInstance(formItem)) {
                String ab = (String)(kickSlot
                    ? getSlotTwoAbilityMethod.invoke(formItem)
                    : getSlotOneAbilityMethod.invoke(formItem));
                // An empty string counts as no ability, so the later checks can still answer.
                if (ab != null && !ab.isEmpty()) return ab;
            }
            // 2. WizardRingItem — SPECIAL 字段
            if (initWizardRingItem() && wizardRingItemClass.isInstance(formItem)) {
                try {
                    Object special = wizardSpecialField.get(formItem);
                    if (special != null && !special.toString().isEmpty()) {
                        String s = special.toString().toLowerCase();
                        // The ring's SPECIAL text is matched by keyword in any case: kick or
                        // strike for the kick slot, punch for the punch slot. The text is returned
                        // with its case intact, and a ring matching neither keyword gives null.
                        if (kickSlot && (s.contains("kick") || s.contains("strike"))) {
                            return special.toString();
                        }
                        if (!kickSlot && s.contains("punch")) {
                            return special.toString();
                        }
                    }
                } catch (Throwable t) { /* ignore */ }
            }
            // 3. RiderCardItem (Decade) — 先递归读 summonForm，再读 summonBelt 的 baseFormItem
            if (initRiderCardItem() && riderCardItemClass.isInstance(formItem)) {
                Object summon = summonFormField.get(formItem);
                if (summon != null) {
                    // The recursion lets a card that summons another form item reuse all three
                    // checks on that item. summonForm is tried before the belt's base form.
                    String sr = readAbilityFromFormItem(summon, kickSlot);
                    if (sr != null) return sr;
                }
                Object belt = summonBeltField.get(formItem);
                if (belt != null) {
                    // baseFormItem is read from the object stored in summonBelt. If that object is
                    // not a driver item, get throws and the outer catch returns null.
                    Object baseForm = beltBaseFormItemField.get(belt);
                    if (baseForm != null) {
                        String br = readAbilityFromFormItem(baseForm, kickSlot);
                        if (br != null) return br;
                    }
                }
            }
        } catch (Throwable t) {
            // fail safe
        }
        return null;
    }

    /**
     * 从 Minecraft registry 按 item id 取 Item 对象（用于反射读 formItem 字段）。
     */
    private static Object getFormItemById(String itemId) {
        // Null or empty ids return null without touching the registry.
        if (itemId == null || itemId.isEmpty()) return null;
        try {
            Object rl = resourceLocationParseMethod.invoke(null, itemId);
            Object item = registryGetMethod.invoke(itemRegistry, rl);
            if (item == null) return null;
            // 过滤：只返回形态物品、WizardRingItem 或 RiderCardItem
            if ((boolean) isFormChangeItemMethod.invoke(null, item)) return item;
            if (initWizardRingItem() && wizardRingItemClass.isInstance(item)) return item;
            if (initRiderCardItem() && riderCardItemClass.isInstance(item)) return item;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================== Public API: ability icon ====================

    // Null-safe caching: ConcurrentHashMap 不允许 null value，用 NULL_MARKER 占位。
    private static final Map<String, Object> ICON_CACHE = new ConcurrentHashMap<>();
    /**
     * Marker stored for lookups that produced no icon, and compared by identity.
     */
    private static final Object NULL_MARKER = new Object();

    /**
     * 通过 KRC ClientAbilityUtil.returnAbilityIcon 查 ability 图标。
     * 结果放缓存（含 null 情况以 NULL_MARKER 表示）。
     */
    public static Object getAbilityIcon(String abilityName) {
        if (abilityName == null || abilityName.isEmpty()) return null;
        Object cached = ICON_CACHE.get(abilityName);
        // A hit, including a cached miss, returns without calling the lookup again, so a name that
        // once failed stays null for the life of the process.
        if (cached != null) {
            return cached == NULL_MARKER ? null : cached;
        }
        if (!initClientAbilityUtil()) {
            // A miss is cached even when the lookup class itself is unavailable.
            ICON_CACHE.put(abilityName, NULL_MARKER);
            return null;
        }
        try {
            Object loc = returnAbilityIconMethod.invoke(null, abilityName);
            // 缓存非 null 或 NULL_MARKER
            if (loc == null) {
                ICON_CACHE.put(abilityName, NULL_MARKER);
                return null;
            }
            ICON_CACHE.put(abilityName, loc);
            return loc;
        } catch (Throwable t) {
            ICON_CACHE.put(abilityName, NULL_MARKER);
            return null;
        }
    }

    /**
     * 类别判定：是否为通用的踢/拳 ability id。
     */
    public static boolean isGenericKickOrPunch(String ability) {
        // Exactly these four ids count. null yields false because equals is called on the
        // literals.
        return "rider_kick".equals(ability)
            || "rider_punch".equals(ability)
            || "ground_rider_punch".equals(ability)
            || "flipped_rider_kick".equals(ability);
    }

}
