// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.player.Inventory (36 main slots, 4 armour, offhand)
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Holds 36 main, 4 armour and 1 offhand slots; any slot from 40 up reads the offhand here, while
 * Minecraft returns an empty stack beyond 40.
 */
public class Inventory {
    public final List<ItemStack> items = slots(36);
    /** FEET, LEGS, CHEST, HEAD (by {@code EquipmentSlot.getIndex()}). */
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private static List<ItemStack> slots(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.EMPTY);
        return Arrays.asList(a);
    }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }
    public int getContainerSize() { return 41; }

    private List<ItemStack> part(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : 0; }

    public ItemStack getItem(int slot) { return part(slot).get(index(slot)); }
    public void setItem(int slot, ItemStack stack) { part(slot).set(index(slot), stack); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Fills matching stacks, then free main slots; shrinks {@code stack} by what went in; true if any did. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Stacks merge in main-slot order only, unlike Minecraft, which tries the selected and
        // offhand stacks first.
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        for (int slot; !stack.isEmpty() && (slot = getFreeSlot()) >= 0; ) {
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(slot, stack.copyWithCount(n));
            stack.shrink(n);
        }
        return stack.getCount() < before;
    }
}
