// Stand-in for NeoECOAE's NEBlockEntity: a NeoECOAE multiblock part with its cluster and formed flag.
package cn.dancingsnow.neoecoae.blocks.entity;

import cn.dancingsnow.neoecoae.multiblock.cluster.NECluster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NEBlockEntity<C extends NECluster<C>, B extends NEBlockEntity<C, B>> extends BlockEntity {
    private C cluster;
    private boolean formed;

    public NEBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public C getCluster() {
        return cluster;
    }

    public void setCluster(C cluster) {
        this.cluster = cluster;
    }

    public boolean isFormed() {
        return formed;
    }

    public void setFormed(boolean formed) {
        this.formed = formed;
    }
}
