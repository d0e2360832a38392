// Stand-in for Minecraft 1.21.1: the options of one particle (its type plus settings); toString names it for printing.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
