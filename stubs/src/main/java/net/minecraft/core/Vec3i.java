// Stand-in for Minecraft 1.21.1: net.minecraft.core.Vec3i
package net.minecraft.core;

/**
 * There is no equals or hashCode, so two positions with the same coordinates are not equal, unlike
 * in the game.
 */
public class Vec3i {
    private final int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
