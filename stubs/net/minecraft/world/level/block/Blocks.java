// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the host name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = new Block();
    public static final Block WATER = new Block(new FluidState(Fluids.WATER, true));
    public static final Block POWDER_SNOW = new Block();
    public static final Block FROSTED_ICE = new Block();
}
