// Stand-in for AdvancedAE's AdvCraftingBlockEntity: a quantum computer block with its unit block, cluster and formed flag.
package net.pedroksl.advanced_ae.common.entities;

import appeng.block.crafting.CraftingUnitBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;

public class AdvCraftingBlockEntity extends BlockEntity {
    private AdvCraftingCPUCluster cluster;
    private boolean formed;

    public AdvCraftingBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public CraftingUnitBlock getUnitBlock() {
        return getBlockState() != null && getBlockState().getBlock() instanceof CraftingUnitBlock unit ? unit : null;
    }

    public AdvCraftingCPUCluster getCluster() {
        return cluster;
    }

    public void setCluster(AdvCraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    public boolean isFormed() {
        return formed;
    }

    public void setFormed(boolean formed) {
        this.formed = formed;
    }
}
