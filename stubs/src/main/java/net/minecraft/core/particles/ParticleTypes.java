// Stand-in for Minecraft 1.21.1: the particle types the mod uses, registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    /**
     * No codecs here; the game registers dust with its codec and stream codec.
     */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>() {});
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType());
    public static final SimpleParticleType GLOW = register("glow", new SimpleParticleType());

    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, type);
    }
}
