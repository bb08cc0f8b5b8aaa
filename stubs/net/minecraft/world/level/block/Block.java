// Stand-in for Minecraft's Block: a block kind with its default state and step hook.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final BlockState defaultState;

    public Block() {
        this(FluidState.EMPTY);
    }

    public Block(FluidState fluidState) {
        this.defaultState = new BlockState(this, fluidState);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }
}
