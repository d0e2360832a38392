// Stand-in for Minecraft 1.21.1: a registered kind of particle.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public abstract class ParticleType<T extends ParticleOptions> {
    @Override
    public String toString() {
        // Prints the registry id, or "null" when the type is unregistered; the game's ParticleType
        // keeps Object's toString.
        return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(this));
    }
}
