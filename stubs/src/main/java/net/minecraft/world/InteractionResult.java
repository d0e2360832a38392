// Stand-in for Minecraft 1.21.1: net.minecraft.world.InteractionResult
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
