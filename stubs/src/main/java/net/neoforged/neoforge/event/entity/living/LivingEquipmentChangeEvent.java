// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Drops the slot and both stacks, which NeoForge exposes.
 */
public class LivingEquipmentChangeEvent extends LivingEvent {
    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
        super(entity);
    }
}
