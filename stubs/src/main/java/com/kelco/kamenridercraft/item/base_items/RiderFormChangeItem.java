// Stand-in for Kamen Rider Craft: a form item; used while its rider's belt is worn, it becomes the belt's form.
package com.kelco.kamenridercraft.item.base_items;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RiderFormChangeItem extends Item {
    private final String rider;
    private final String slotOneAbility;
    private final String slotTwoAbility;

    public RiderFormChangeItem(String rider, String slotOneAbility, String slotTwoAbility, Properties properties) {
        super(properties);
        this.rider = rider;
        this.slotOneAbility = slotOneAbility;
        this.slotTwoAbility = slotTwoAbility;
    }

    public String getSlotOneAbility() { return slotOneAbility; }

    public String getSlotTwoAbility() { return slotTwoAbility; }

    /** The form belongs to the belt's rider. */
    public boolean fitsBelt(Item belt) {
        return belt instanceof RiderDriverItem driver && driver.Rider.equals(rider);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!fitsBelt(belt.getItem())) return InteractionResultHolder.pass(player.getItemInHand(hand));
        if (!level.isClientSide()) RiderDriverItem.set_Form_Item(belt, this, 1);
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }
}
