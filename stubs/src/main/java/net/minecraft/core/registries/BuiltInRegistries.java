// Stand-in for Minecraft 1.21.1: the game's registries, all held by REGISTRY (in the order the loader fires RegisterEvents).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BuiltInRegistries {
    private static final ResourceKey<Registry<Registry<?>>> ROOT = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root"));
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY = new MappedRegistry<>(ROOT);
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final Registry<SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registerSimple(Registries.PARTICLE_TYPE, null);
    public static final Registry<MobEffect> MOB_EFFECT = registerSimple(Registries.MOB_EFFECT, null);
    public static final Registry<Attribute> ATTRIBUTE = registerSimple(Registries.ATTRIBUTE, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registerSimple(Registries.ENTITY_TYPE, null);
    /** A missing id gives minecraft:air (Items.AIR), as the game's DefaultedRegistry does. */
    public static final Registry<Item> ITEM = registerSimple(Registries.ITEM, "air");
    /** Stand-in: a data-pack registry in the game; here damage types are registered into it like built-in ones. */
    public static final Registry<DamageType> DAMAGE_TYPE = registerSimple(Registries.DAMAGE_TYPE, null);

    static {
        registerSimple(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null);
    }

    private BuiltInRegistries() {}

    /** Makes an empty registry (defaulted when {@code defaultPath} is given) and adds it to {@link #REGISTRY}. */
    private static <T> Registry<T> registerSimple(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        // Each registry starts empty, unlike the game's, which bootstrap fills with the vanilla
        // entries.
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        WRITABLE_REGISTRY.register(ResourceKey.create(ROOT, key.location()), registry);
        return registry;
    }
}
