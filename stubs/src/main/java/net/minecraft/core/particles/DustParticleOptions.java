// Stand-in for Minecraft 1.21.1: coloured dust particle options (RGB 0..1 and scale).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Unclamped here; the game clamps scale to 0.01–4.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    @Override
    public String toString() {
        return getType() + " " + color.x + " " + color.y + " " + color.z + " " + scale;
    }
}
