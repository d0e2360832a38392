/*
 * Keeps per-form weapons in HenshinConfig as Base64-encoded NBT and issues them as marked stacks.
 * saveHeldWeapons writes the held stacks under a uuid|serial|form key. giveFormWeapon first
 * removes earlier marked stacks, then decodes the saved entry or, when there is none, builds
 * stacks from the form's weapon_mappings ids. takeBackFormWeapons deletes every inventory stack
 * that carries the mark, whichever of the two paths issued it.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * 形态武器：按 {@code <uuid>|<腰带 serial>|<形态 id>} 保存手持武器（Base64），变身时发放，
 * 否则按 weapon_mappings 发放限定武器。发放的武器带标记，换形态/解除变身时收回，不会堆积。
 */
public final class WeaponService {
    /**
     * Name of the boolean in CUSTOM_DATA that identifies an issued stack. Any stack carrying it is
     * deleted by takeBackFormWeapons.
     */
    private static final String MARK = "generic_henshin_form_weapon";

    private WeaponService() {}

    public static void giveFormWeapon(ServerPlayer player, String serial, String formId) {
        // Removing old weapons first keeps repeated henshins from piling up copies.
        takeBackFormWeapons(player);
        String b64 = HenshinConfig.getFormWeaponB64(key(player, serial, formId));
        List<ItemStack> weapons = new ArrayList<>();
        // A saved entry fully replaces the mapping, even when it decodes to no stacks.
        if (b64 != null) {
            weapons = decode(player.registryAccess(), b64);
        } else {
            for (String id : HenshinConfig.weaponMappings().getOrDefault(formId, List.of())) {
                // An unknown id resolves to the default registry entry, air, which gives an empty
                // stack that the loop below skips. A malformed id makes ResourceLocation.parse
                // throw.
                weapons.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))));
            }
        }
        for (ItemStack weapon : weapons) {
            if (weapon.isEmpty()) continue;
            mark(weapon);
            player.getInventory().add(weapon);
        }
    }

    /** 保存主手/副手的物品为该形态的武器；已保存的手持物随之成为形态武器。 */
    public static Component saveHeldWeapons(ServerPlayer player, String serial, String formId) {
        List<ItemStack> held = new ArrayList<>();
        StringJoiner names = new StringJoiner(", ");
        // The main hand is read first, then the off hand. Empty hands are skipped, so holding one
        // item saves a one-element list.
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (!stack.isEmpty()) {
                held.add(stack);
                names.add(stack.getHoverName().getString());
            }
        }
        if (held.isEmpty()) {
            return Component.translatable("message.generic_henshin.nothing_held");
        }
        // The stacks are encoded before they are marked, so the stored copy does not carry the
        // flag; giveFormWeapon adds it again when issuing. The held stacks are marked in place and
        // will be collected on the next take-back.
        HenshinConfig.setFormWeaponB64(key(player, serial, formId), encode(player.registryAccess(), held));
        held.forEach(WeaponService::mark);
        return Component.translatable("message.generic_henshin.weapons_saved", names.toString(), formId);
    }

    /** 收回物品栏（含副手/盔甲槽）里所有带标记的形态武器。 */
    public static void takeBackFormWeapons(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // copyTag returns a copy, and getBoolean returns false when the key is absent.
            if (stack.has(DataComponents.CUSTOM_DATA) && stack.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean(MARK)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }

    private static String key(ServerPlayer player, String serial, String formId) {
        // The form id is the last segment, so the same form on another belt or for another player
        // has its own entry.
        return player.getUUID() + "|" + serial + "|" + formId;
    }

    private static void mark(ItemStack stack) {
        // Existing custom data is copied and extended rather than replaced, so other keys on the
        // stack survive.
        CompoundTag tag = stack.has(DataComponents.CUSTOM_DATA) ? stack.get(DataComponents.CUSTOM_DATA).copyTag() : new CompoundTag();
        tag.putBoolean(MARK, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 整个物品（id、数量及全部数据组件：附魔、耐久、名字等）→ NBT → Base64。 */
    private static String encode(HolderLookup.Provider registries, List<ItemStack> stacks) {
        ListTag items = new ListTag();
        for (ItemStack stack : stacks) {
            // stack.save writes the id, the count and all data components under the given
            // registries. decode must use matching registries to read them back.
            items.add(stack.save(registries));
        }
        CompoundTag root = new CompoundTag();
        root.put("items", items);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.write(root, new DataOutputStream(bytes));
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to encode form weapons: {}", e.toString());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** 读 {@link #encode} 写的数据；旧格式（id、count、tag）的 tag 仍作 CUSTOM_DATA 读回。 */
    private static List<ItemStack> decode(HolderLookup.Provider registries, String b64) {
        List<ItemStack> stacks = new ArrayList<>();
        try {
            // An invalid Base64 string throws IllegalArgumentException, which is caught as
            // RuntimeException along with IO errors. On any failure the stacks parsed so far are
            // returned.
            CompoundTag root = NbtIo.read(new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64))));
            // getList returns an empty list when "items" is missing or holds another tag type.
            ListTag items = root.getList("items", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                // parseOptional gives an empty stack for an entry it cannot read, and
                // giveFormWeapon skips empty stacks.
                ItemStack stack = ItemStack.parseOptional(registries, item);
                // A legacy "tag" compound becomes the whole CUSTOM_DATA and replaces any custom
                // data that parseOptional read.
                if (item.contains("tag")) {
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(item.getCompound("tag")));
                }
                stacks.add(stack);
            }
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to decode form weapons: {}", e.toString());
        }
        return stacks;
    }
}
