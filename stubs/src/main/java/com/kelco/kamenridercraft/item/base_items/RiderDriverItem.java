// Stand-in for Kamen Rider Craft: a rider belt; the form items put on it are kept in the belt stack's CUSTOM_DATA.
package com.kelco.kamenridercraft.item.base_items;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RiderDriverItem extends RiderArmorItem {
    public final String Rider;
    public final Item baseFormItem;
    public final Item HEAD;
    public final Item TORSO;
    public final Item LEGS;

    public RiderDriverItem(String rider, Item baseFormItem, Item head, Item torso, Item legs, Properties properties) {
        super(properties);
        this.Rider = rider;
        this.baseFormItem = baseFormItem;
        this.HEAD = head;
        this.TORSO = torso;
        this.LEGS = legs;
    }

    /** The form item at that slot of the belt stack; an empty slot 1 holds the base form. */
    public static Item get_Form_Item(ItemStack belt, int slot) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (tag.contains("slot_tw" + slot)) return BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("slot_tw" + slot)));
        return slot == 1 && belt.getItem() instanceof RiderDriverItem driver ? driver.baseFormItem : null;
    }

    public static void set_Form_Item(ItemStack belt, Item form, int slot) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putString("slot_tw" + slot, BuiltInRegistries.ITEM.getKey(form).toString());
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Transformed: a rider belt on the feet and that rider's head, torso and legs worn. */
    public static boolean isTransformed(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem driver
                && entity.getItemBySlot(EquipmentSlot.HEAD).is(driver.HEAD)
                && entity.getItemBySlot(EquipmentSlot.CHEST).is(driver.TORSO)
                && entity.getItemBySlot(EquipmentSlot.LEGS).is(driver.LEGS);
    }
}
