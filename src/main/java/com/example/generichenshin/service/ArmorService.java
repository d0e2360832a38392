/*
 * Moves a belt's rider armor between the head, chest and legs slots and the main inventory. Each
 * method checks everything first and changes things afterwards. The pieces come from
 * KrcCompat.getArmorPieces in head, torso, legs order and are paired by index with SLOTS; a
 * non-belt gives no pieces, so nothing moves.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 腰带骑士的头/胸/腿装甲：召唤、从物品栏穿上、放回物品栏。返回 null 表示成功，否则为提示且不做任何改动。
 */
public final class ArmorService {
    /**
     * Index i here matches piece i from getArmorPieces.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS};

    private ArmorService() {}

    /** 召唤新装甲；原先穿着的放进物品栏（放不下 → 拒绝）。 */
    public static Component summonArmor(ServerPlayer player, Item belt) {
        List<Item> pieces = KrcCompat.getArmorPieces(belt);
        int worn = 0;
        for (int i = 0; i < pieces.size(); i++) {
            // Counts any occupied slot, rider armor or not, because each occupant must move to the
            // inventory; wearing 2 items with only 1 free slot is rejected.
            if (!player.getItemBySlot(SLOTS[i]).isEmpty()) worn++;
        }
        if (worn > freeSlots(player.getInventory())) {
            return Component.translatable("message.generic_henshin.inventory_full");
        }
        for (int i = 0; i < pieces.size(); i++) {
            ItemStack old = player.getItemBySlot(SLOTS[i]);
            // Each piece is a fresh stack, and the displaced item is added to the inventory after
            // its slot has been replaced.
            player.setItemSlot(SLOTS[i], new ItemStack(pieces.get(i)));
            if (!old.isEmpty()) player.getInventory().add(old);
        }
        return null;
    }

    /** 从物品栏穿上装甲（已穿着的算在内）；缺一件 → 拒绝。 */
    public static Component equipFromInventory(ServerPlayer player, Item belt) {
        List<Item> pieces = KrcCompat.getArmorPieces(belt);
        Inventory inv = player.getInventory();
        int[] found = new int[pieces.size()];
        for (int i = 0; i < pieces.size(); i++) {
            found[i] = -1;
            // A piece that is already worn keeps found at -1 and needs no swap.
            if (player.getItemBySlot(SLOTS[i]).is(pieces.get(i))) continue;
            for (int slot = 0; slot < inv.items.size() && found[i] < 0; slot++) {
                if (inv.items.get(slot).is(pieces.get(i))) found[i] = slot;
            }
            // Returns on the first missing piece, before the second loop changes anything.
            if (found[i] < 0) {
                return Component.translatable("message.generic_henshin.armor_missing",
                        new ItemStack(pieces.get(i)).getHoverName());
            }
        }
        for (int i = 0; i < pieces.size(); i++) {
            if (found[i] < 0) continue;
            ItemStack piece = inv.items.get(found[i]);
            // The swap puts whatever was worn into the piece's old inventory slot, so equipping
            // needs no free space.
            inv.setItem(found[i], player.getItemBySlot(SLOTS[i]));
            player.setItemSlot(SLOTS[i], piece);
        }
        return null;
    }

    /** 把穿着的骑士装甲放回物品栏（放不下 → 拒绝）。 */
    public static Component removeArmor(ServerPlayer player, Item belt) {
        List<Item> pieces = KrcCompat.getArmorPieces(belt);
        int worn = 0;
        for (int i = 0; i < pieces.size(); i++) {
            // Only matching rider pieces count; other items in these slots stay worn and need no
            // space.
            if (player.getItemBySlot(SLOTS[i]).is(pieces.get(i))) worn++;
        }
        if (worn > freeSlots(player.getInventory())) {
            return Component.translatable("message.generic_henshin.inventory_full");
        }
        for (int i = 0; i < pieces.size(); i++) {
            ItemStack piece = player.getItemBySlot(SLOTS[i]);
            if (!piece.is(pieces.get(i))) continue;
            player.setItemSlot(SLOTS[i], ItemStack.EMPTY);
            player.getInventory().add(piece);
        }
        return null;
    }

    /**
     * Counts only empty stacks in the main item list; stacks that still have room are not counted.
     */
    private static int freeSlots(Inventory inv) {
        int free = 0;
        for (ItemStack stack : inv.items) {
            if (stack.isEmpty()) free++;
        }
        return free;
    }
}
