// Stand-in for NeoECOAE's ECOComputationThreadingCoreBlockEntity: a threading core with a fixed number of job slots.
package cn.dancingsnow.neoecoae.blocks.entity.computation;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.blocks.entity.NEBlockEntity;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ECOComputationThreadingCoreBlockEntity
        extends NEBlockEntity<NEComputationCluster, ECOComputationThreadingCoreBlockEntity> {
    private final ECOCraftingCPU[] cpus;

    public ECOComputationThreadingCoreBlockEntity(BlockPos pos, BlockState blockState, int slots) {
        super(pos, blockState);
        this.cpus = new ECOCraftingCPU[slots];
    }

    public List<ECOCraftingCPU> getCpus() {
        return Arrays.asList(cpus);
    }

    public ECOCraftingCPU spawn(ICraftingPlan plan) {
        for (int i = 0; i < cpus.length; i++) {
            if (cpus[i] == null) {
                cpus[i] = new ECOCraftingCPU(getCluster(), plan);
                return cpus[i];
            }
        }
        return null;
    }

    public void finish(ECOCraftingCPU cpu) {
        for (int i = 0; i < cpus.length; i++) {
            if (cpus[i] == cpu) {
                cpus[i] = null;
            }
        }
    }
}
