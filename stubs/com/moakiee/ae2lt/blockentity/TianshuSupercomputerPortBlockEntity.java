// Stand-in for AE2-LT's TianshuSupercomputerPortBlockEntity: a port block pointing at its controller.
package com.moakiee.ae2lt.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TianshuSupercomputerPortBlockEntity extends BlockEntity {
    private BlockPos controllerPos;

    public TianshuSupercomputerPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    public void setControllerPos(BlockPos controllerPos) {
        this.controllerPos = controllerPos;
    }
}
