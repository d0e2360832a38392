// Stand-in for Minecraft 1.21.1: DeltaTracker (the frame's partial tick).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
