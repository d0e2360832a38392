/*
 * Wraps every call into Kamen Rider Craft so that a missing or mismatched mod falls back to a
 * neutral value instead of crashing. Each method runs the direct call inside a try block that
 * catches Throwable, which also covers the linkage errors raised when KRC types are absent.
 * Failures go through fallback, which logs at debug level and returns the given neutral value.
 * Belt state owned by this mod, a serial and a used flag, lives in the belt stack's CUSTOM_DATA
 * component and is read and rewritten through customData.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.kelco.kamenridercraft.abilities.RiderAbilities;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Kamen Rider Craft 桥接：腰带/形态物品、变身判定、能力冷却与能量、KRC 能力触发。
 *
 * <p>KRC 缺失或版本不符时，各方法宽捕获并返回中性结果（false / null / 0 / 空列表），记一行日志。
 */
public final class KrcCompat {

    private KrcCompat() {}

    /** 腰带 CUSTOM_DATA 中的序列号键。 */
    private static final String SERIAL_KEY = "generic_henshin_serial";
    /** 腰带 CUSTOM_DATA 中「装甲已召唤过一次」的键。 */
    private static final String USED_KEY = "generic_henshin_used";

    /**
     * Null until ensureInit first runs; after that it holds the cached quickCheck result for later
     * calls.
     */
    private static volatile Boolean ready;

    /** KRC 存在且桥接可用（首次调用后缓存）。 */
    public static boolean ensureInit() {
        if (ready == null) {
            ready = quickCheck();
            if (!ready) GenericHenshinMod.LOGGER.warn("KRC compat unavailable: Kamen Rider Craft not found");
        }
        return ready;
    }

    /** KRC 是否存在（只查类，不初始化）。 */
    public static boolean quickCheck() {
        try {
            // Passing false for initialize looks the class up without running its static
            // initializers, so the check does not start up KRC.
            Class.forName("com.kelco.kamenridercraft.KamenRiderCraftCore", false, KrcCompat.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Logs the failing member and the exception text at debug level and returns neutral unchanged;
     * void callers pass null and ignore the result.
     */
    private static <T> T fallback(String member, Throwable t, T neutral) {
        GenericHenshinMod.LOGGER.debug("KrcCompat.{} failed: {}", member, t.toString());
        return neutral;
    }

    // ==================== 腰带 / 形态物品 ====================

    public static boolean isBelt(Item item) {
        try {
            // Referring to RiderDriverItem can itself fail when KRC is absent, and the catch turns
            // that into false.
            return item instanceof RiderDriverItem;
        } catch (Throwable t) {
            return fallback("isBelt", t, false);
        }
    }

    public static boolean isFormChangeItem(Item item) {
        try {
            return item instanceof RiderFormChangeItem;
        } catch (Throwable t) {
            return fallback("isFormChangeItem", t, false);
        }
    }

    /** 形态物品是否属于该腰带的骑士。 */
    public static boolean isFormForBelt(Item form, Item belt) {
        try {
            // Gives false for anything that is not a RiderFormChangeItem, without calling
            // fitsBelt.
            return form instanceof RiderFormChangeItem f && f.fitsBelt(belt);
        } catch (Throwable t) {
            return fallback("isFormForBelt", t, false);
        }
    }

    /** 腰带的骑士名（如 zi_o、decade、kabuto）；非腰带为 null。 */
    public static String getRiderName(Item belt) {
        try {
            return belt instanceof RiderDriverItem driver ? driver.Rider : null;
        } catch (Throwable t) {
            return fallback("getRiderName", t, null);
        }
    }

    /** 腰带基础形态物品的 registry id，不为 null。 */
    public static List<String> getBeltBaseFormIds(Item belt) {
        try {
            // Yields a one-element list holding the base form item's registry id as namespace:path
            // text, or an empty list when the item is not a driver or has no base form.
            return belt instanceof RiderDriverItem driver && driver.baseFormItem != null
                    ? List.of(BuiltInRegistries.ITEM.getKey(driver.baseFormItem).toString()) : List.of();
        } catch (Throwable t) {
            return fallback("getBeltBaseFormIds", t, List.of());
        }
    }

    /** 腰带骑士的头/胸/腿装甲；非腰带为空列表。 */
    public static List<Item> getArmorPieces(Item belt) {
        try {
            // The order is head, torso, legs, which ArmorService relies on to pair each piece with
            // an equipment slot by index.
            return belt instanceof RiderDriverItem driver ? List.of(driver.HEAD, driver.TORSO, driver.LEGS) : List.of();
        } catch (Throwable t) {
            return fallback("getArmorPieces", t, List.of());
        }
    }

    /** 腰带该槽位上的形态物品。 */
    public static Item getFormItem(ItemStack belt, int slot) {
        try {
            // Null on failure; otherwise whatever item KRC reports for the slot.
            return RiderDriverItem.get_Form_Item(belt, slot);
        } catch (Throwable t) {
            return fallback("getFormItem", t, null);
        }
    }

    public static String getFormItemId(ItemStack belt, int slot) {
        Item form = getFormItem(belt, slot);
        // Converts the form item to its registry id string; a null item gives null without a
        // registry lookup.
        return form == null ? null : BuiltInRegistries.ITEM.getKey(form).toString();
    }

    /** 把形态物品放到腰带该槽位（形态切换用）。 */
    public static void setFormItem(ItemStack belt, int slot, Item form) {
        try {
            // KRC's setter takes the form before the slot, the reverse of this method's parameter
            // order.
            RiderDriverItem.set_Form_Item(belt, form, slot);
        } catch (Throwable t) {
            fallback("setFormItem", t, null);
        }
    }

    // ==================== 腰带 CUSTOM_DATA：序列号 / 已使用 ====================

    private static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag returns a copy, so edits to the result take effect only when written back with
        // belt.set; a stack without the component starts from an empty tag.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** 腰带的稳定序列号：首次调用时生成并写入 CUSTOM_DATA。 */
    public static String ensureBeltSerial(ItemStack belt) {
        try {
            CompoundTag tag = customData(belt);
            // The serial is written only when the key is absent; later calls find the key and
            // return the same UUID string, so the serial stays stable for that stack.
            if (!tag.contains(SERIAL_KEY)) {
                tag.putString(SERIAL_KEY, UUID.randomUUID().toString());
                belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
            return tag.getString(SERIAL_KEY);
        } catch (Throwable t) {
            return fallback("ensureBeltSerial", t, null);
        }
    }

    /** 记下该腰带的装甲已召唤过一次，之后变身从物品栏取装甲。 */
    public static void markBeltUsed(ItemStack belt) {
        try {
            CompoundTag tag = customData(belt);
            // Other keys in CUSTOM_DATA are kept because the whole tag is copied, updated and
            // written back.
            tag.putBoolean(USED_KEY, true);
            belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } catch (Throwable t) {
            fallback("markBeltUsed", t, null);
        }
    }

    public static boolean isBeltUsed(ItemStack belt) {
        try {
            // A missing key reads as false, so a belt that has never been marked counts as unused.
            return customData(belt).getBoolean(USED_KEY);
        } catch (Throwable t) {
            return fallback("isBeltUsed", t, false);
        }
    }

    /** 穿着 KRC 腰带及该骑士的全套装甲。 */
    public static boolean isTransformed(LivingEntity entity) {
        try {
            return RiderDriverItem.isTransformed(entity);
        } catch (Throwable t) {
            return fallback("isTransformed", t, false);
        }
    }

    // ==================== 能力冷却 / 能量 / 触发 ====================

    public static int getAbilityCooldown(LivingEntity entity) {
        try {
            // Reads KRC's ABILITY_COOLDOWN data attachment; a failure gives 0, which callers read
            // as no cooldown.
            return entity.getData(AttachmentTypes.ABILITY_COOLDOWN.get());
        } catch (Throwable t) {
            return fallback("getAbilityCooldown", t, 0);
        }
    }

    public static void setAbilityCooldown(LivingEntity entity, int ticks) {
        try {
            entity.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), ticks);
        } catch (Throwable t) {
            fallback("setAbilityCooldown", t, null);
        }
    }

    public static int getAbilityTick(LivingEntity entity) {
        try {
            return entity.getData(AttachmentTypes.ABILITY_TICK.get());
        } catch (Throwable t) {
            return fallback("getAbilityTick", t, 0);
        }
    }

    /** KRC 的 ABILITY_METER 属性；KRC 缺失时为 null。 */
    public static Holder<Attribute> getAbilityMeterAttribute() {
        try {
            return KamenRiderCraftCore.ABILITY_METER;
        } catch (Throwable t) {
            return fallback("getAbilityMeterAttribute", t, null);
        }
    }

    public static double getAbilityMeter(LivingEntity entity) {
        try {
            AttributeInstance meter = entity.getAttribute(KamenRiderCraftCore.ABILITY_METER);
            // An entity without the attribute reads as 0 rather than failing.
            return meter == null ? 0 : meter.getValue();
        } catch (Throwable t) {
            return fallback("getAbilityMeter", t, 0.0);
        }
    }

    /** ABILITY_METER 的上限。 */
    public static double getMaxAbilityMeter(LivingEntity entity) {
        try {
            // The cast expects ABILITY_METER to be a RangedAttribute; otherwise the
            // ClassCastException is caught and 0.0 is returned.
            return ((RangedAttribute) KamenRiderCraftCore.ABILITY_METER.value()).getMaxValue();
        } catch (Throwable t) {
            return fallback("getMaxAbilityMeter", t, 0.0);
        }
    }

    /** 请 KRC 执行指定能力；KRC 拒绝（冷却中、能量不足、未知能力）时为 false。 */
    public static boolean triggerAbility(LivingEntity entity, String ability) {
        try {
            // Any exception from KRC while performing the ability is treated like a refusal and
            // yields false.
            return RiderAbilities.perform(entity, ability);
        } catch (Throwable t) {
            return fallback("triggerAbility", t, false);
        }
    }
}
