// Stand-in for Minecraft's DeltaTracker: hands the partial tick to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
