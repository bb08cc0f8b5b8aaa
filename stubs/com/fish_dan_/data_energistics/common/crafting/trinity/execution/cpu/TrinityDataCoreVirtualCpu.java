// Stand-in for Data Energistics's TrinityDataCoreVirtualCpu: one worker partition of a Trinity core, listed as a crafting CPU.
package com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuPartitionProfile;

import net.minecraft.network.chat.Component;

public class TrinityDataCoreVirtualCpu implements ICraftingCPU {
    private final TrinityDataCoreBlockEntity host;
    private final TrinityDataCoreCraftingRuntime runtime;
    private final TrinityDataCoreCpuPartitionProfile profile;
    private final TrinityDataCoreCpuLogic logic = new TrinityDataCoreCpuLogic(this);
    private ICraftingPlan job;

    public TrinityDataCoreVirtualCpu(TrinityDataCoreBlockEntity host, TrinityDataCoreCraftingRuntime runtime,
            TrinityDataCoreCpuPartitionProfile profile) {
        this.host = host;
        this.runtime = runtime;
        this.profile = profile;
    }

    public int number() {
        return profile.number();
    }

    public TrinityDataCoreCpuLogic getLogic() {
        return logic;
    }

    public TrinityCpuStorageCapacity storageCapacity() {
        return profile.storageCapacity();
    }

    @Override
    public long getAvailableStorage() {
        return profile.storageCapacity().toAe2Long();
    }

    @Override
    public int getCoProcessors() {
        return profile.coProcessors();
    }

    @Override
    public boolean isBusy() {
        return job != null;
    }

    public boolean isReleasable() {
        return job == null;
    }

    public boolean canAcceptJob() {
        return job == null;
    }

    public ICraftingSubmitResult submitWorkerJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (job != null) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        if (plan.bytes() > getAvailableStorage()) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }
        job = plan;
        return CraftingSubmitResult.SUCCESS;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        return submitWorkerJob(grid, plan, source, requester);
    }

    @Override
    public Component getName() {
        return Component.literal("Trinity #" + number());
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        return CpuSelectionMode.ANY;
    }

    @Override
    public CraftingJobStatus getJobStatus() {
        if (job == null || job.finalOutput() == null) {
            return null;
        }
        return new CraftingJobStatus(job.finalOutput(), job.finalOutput().amount(), 0L, 0L);
    }

    @Override
    public void cancelJob() {
        job = null;
    }
}
