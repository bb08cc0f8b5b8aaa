// Stand-in for Applied Energistics 2's CraftingBlockEntity: one block of a crafting CPU, its unit block, cluster and formed flag.
package appeng.blockentity.crafting;

import appeng.block.crafting.CraftingUnitBlock;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingBlockEntity extends BlockEntity {
    private CraftingCPUCluster cluster;
    private boolean formed;

    public CraftingBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public CraftingUnitBlock getUnitBlock() {
        return getBlockState() != null && getBlockState().getBlock() instanceof CraftingUnitBlock unit ? unit : null;
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }

    public void setCluster(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Returns a flag that only setFormed changes; in AE2 the server side instead reports formed
     * whenever a cluster is attached.
     */
    public boolean isFormed() {
        return formed;
    }

    public void setFormed(boolean formed) {
        this.formed = formed;
    }

    public long getStorageBytes() {
        return getUnitBlock() == null ? 0 : getUnitBlock().type.getStorageBytes();
    }

    public int getAcceleratorThreads() {
        return getUnitBlock() == null ? 0 : getUnitBlock().type.getAcceleratorThreads();
    }
}
