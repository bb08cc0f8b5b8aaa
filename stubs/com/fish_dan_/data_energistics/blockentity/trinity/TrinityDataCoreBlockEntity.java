// Stand-in for Data Energistics's TrinityDataCoreBlockEntity: the Trinity Data Core with structure flags, grid route and crafting runtime.
package com.fish_dan_.data_energistics.blockentity.trinity;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.TrinityCraftingExecutionRoute;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreCraftingRuntime;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreVirtualCpu;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuProfile;
import com.fish_dan_.data_energistics.menu.trinity.TrinityDataCoreCraftingStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrinityDataCoreBlockEntity extends BlockEntity {
    private final TrinityDataCoreCraftingRuntime craftingRuntime;
    private boolean structureFormed;
    private boolean cpuStructureFormed;
    private IGrid grid;
    private AEKey target;

    public TrinityDataCoreBlockEntity(BlockPos pos, BlockState blockState, TrinityDataCoreCpuProfile profile) {
        super(pos, blockState);
        this.craftingRuntime = new TrinityDataCoreCraftingRuntime(this, profile);
    }

    public boolean isStructureFormed() {
        return structureFormed;
    }

    public void setStructureFormed(boolean structureFormed) {
        this.structureFormed = structureFormed;
        craftingRuntime.setMainStructureFormed(structureFormed);
    }

    public boolean isCpuStructureFormed() {
        return cpuStructureFormed;
    }

    public void setCpuStructureFormed(boolean cpuStructureFormed) {
        this.cpuStructureFormed = cpuStructureFormed;
    }

    public void setGrid(IGrid grid) {
        this.grid = grid;
    }

    public void setTarget(AEKey target) {
        this.target = target;
    }

    public TrinityCraftingExecutionRoute craftingExecutionRoute() {
        return grid == null ? null : new TrinityCraftingExecutionRoute(grid);
    }

    public TrinityDataCoreCraftingRuntime getCraftingRuntime() {
        return craftingRuntime;
    }

    public long getCpuStorageBytes() {
        TrinityCpuStorageCapacity capacity = craftingRuntime.getProfile().storageCapacity();
        return capacity == null ? 0 : capacity.toAe2Long();
    }

    public int getCpuCoProcessors() {
        return craftingRuntime.getProfile().coProcessors();
    }

    public int getCpuPartitionCount() {
        return craftingRuntime.getProfile().partitionCount();
    }

    public TrinityDataCoreCraftingStatus getCraftingStatus() {
        int busy = 0;
        for (TrinityDataCoreVirtualCpu cpu : craftingRuntime.getPublishedCpus()) {
            if (cpu.isBusy()) {
                busy++;
            }
        }
        return new TrinityDataCoreCraftingStatus(target, busy, getCpuPartitionCount(), busy,
                getCpuStorageBytes(), getCpuCoProcessors());
    }
}
