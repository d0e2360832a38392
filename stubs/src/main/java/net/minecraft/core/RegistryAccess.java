// Stand-in for Minecraft 1.21.1: access to the game's registries by registry key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registryOrThrow(key).asLookup();
    }

    /** The registries held by a registry of registries (e.g. {@code BuiltInRegistries.REGISTRY}). */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<E> registry = (Registry<E>) registries.get(key.location());
                if (registry == null) throw new IllegalStateException("Missing registry: " + key);
                return registry;
            }
        };
    }
}
