// Stand-in for Data Energistics's TrinityDataCoreCraftingRuntime: the core's worker CPUs by partition number and their publication.
package com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class TrinityDataCoreCraftingRuntime {
    private final TrinityDataCoreBlockEntity host;
    private final Int2ObjectAVLTreeMap<TrinityDataCoreVirtualCpu> retainedWorkers = new Int2ObjectAVLTreeMap<>();
    private final Int2ObjectAVLTreeMap<CompoundTag> pendingWorkerLogic = new Int2ObjectAVLTreeMap<>();
    private final List<TrinityDataCoreVirtualCpu> publishedCpus = new ArrayList<>();
    private TrinityDataCoreCpuProfile profile;
    private boolean mainStructureFormed;
    private boolean paused;
    private int availableWorkerNumber = 1;

    public TrinityDataCoreCraftingRuntime(TrinityDataCoreBlockEntity host, TrinityDataCoreCpuProfile profile) {
        this.host = host;
        this.profile = profile;
    }

    public TrinityDataCoreCpuProfile getProfile() {
        return profile;
    }

    public void setMainStructureFormed(boolean mainStructureFormed) {
        this.mainStructureFormed = mainStructureFormed;
    }

    public List<TrinityDataCoreVirtualCpu> getPublishedCpus() {
        return publishedCpus;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (paused || !mainStructureFormed || !profile.active()) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        releaseReleasableWorkers();
        int number = findAvailableWorkerNumber();
        if (number < 1) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        TrinityDataCoreVirtualCpu cpu = new TrinityDataCoreVirtualCpu(host, this, profile.partition(number));
        ICraftingSubmitResult result = cpu.submitWorkerJob(grid, plan, source, requester);
        if (result.successful()) {
            retainedWorkers.put(number, cpu);
            advanceAvailableWorkerNumber();
            rebuildPublishedCpus();
        }
        return result;
    }

    protected void releaseReleasableWorkers() {
        retainedWorkers.int2ObjectEntrySet().removeIf(entry -> entry.getValue().isReleasable()
                && !pendingWorkerLogic.containsKey(entry.getIntKey()));
    }

    protected int findAvailableWorkerNumber() {
        if (availableWorkerNumber >= 1 && availableWorkerNumber <= profile.partitionCount()
                && !retainedWorkers.containsKey(availableWorkerNumber)) {
            return availableWorkerNumber;
        }
        for (int number = 1; number <= profile.partitionCount(); number++) {
            if (!retainedWorkers.containsKey(number)) {
                return number;
            }
        }
        return -1;
    }

    protected void advanceAvailableWorkerNumber() {
        availableWorkerNumber = -1;
        availableWorkerNumber = findAvailableWorkerNumber();
    }

    protected void rebuildPublishedCpus() {
        publishedCpus.clear();
        publishedCpus.addAll(retainedWorkers.values());
    }

    protected void removeWorkerIfReleasable(int number, TrinityDataCoreVirtualCpu cpu) {
        if (retainedWorkers.get(number) == cpu && cpu.isReleasable()) {
            retainedWorkers.remove(number);
            advanceAvailableWorkerNumber();
        }
    }

    protected boolean isCurrentCpu(TrinityDataCoreVirtualCpu cpu) {
        return retainedWorkers.get(cpu.number()) == cpu;
    }

    protected int occupiedWorkerCount() {
        int count = 0;
        for (var entry : retainedWorkers.int2ObjectEntrySet()) {
            if (entry.getValue().isBusy() || pendingWorkerLogic.containsKey(entry.getIntKey())) {
                count++;
            }
        }
        return count;
    }

    public CompoundTag writeToTag() {
        CompoundTag tag = new CompoundTag();
        for (var entry : retainedWorkers.int2ObjectEntrySet()) {
            tag.putLong("worker_storage_" + entry.getIntKey(), entry.getValue().storageCapacity().toAe2Long());
        }
        return tag;
    }

    public void cancelAllJobs() {
        for (TrinityDataCoreVirtualCpu cpu : List.copyOf(retainedWorkers.values())) {
            cpu.cancelJob();
        }
    }
}
