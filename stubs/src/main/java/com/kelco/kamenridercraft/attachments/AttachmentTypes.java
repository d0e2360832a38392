// Stand-in for Kamen Rider Craft: the ability attachments on entities (cooldown ticks, ability running ticks, last ability).
package com.kelco.kamenridercraft.attachments;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentTypes {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, KamenRiderCraftCore.MODID);

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ABILITY_COOLDOWN = register("ability_cooldown", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ABILITY_TICK = register("ability_tick", () -> 0);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> USED_ABILITY = register("used_ability", () -> "");

    private AttachmentTypes() {}

    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> register(String name, Supplier<T> defaultValue) {
        return ATTACHMENT_TYPES.register(name, () -> AttachmentType.builder(defaultValue).build());
    }
}
