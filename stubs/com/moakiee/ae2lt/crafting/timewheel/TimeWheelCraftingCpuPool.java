// Stand-in for AE2-LT's TimeWheelCraftingCpuPool: a Tianshu controller's shared storage and co-processors, spawning time-wheel CPUs per job.
package com.moakiee.ae2lt.crafting.timewheel;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import java.util.ArrayList;
import java.util.List;

public class TimeWheelCraftingCpuPool {
    private final TimeWheelCraftingCpuPoolHost host;
    private final List<TimeWheelCraftingCPU> activeCpus = new ArrayList<>();
    private long totalStorage;
    private long remainingStorage;
    private int coProcessors;
    private boolean infiniteStorage;

    public TimeWheelCraftingCpuPool(TimeWheelCraftingCpuPoolHost host, long totalStorage, int coProcessors) {
        this.host = host;
        this.totalStorage = totalStorage;
        this.remainingStorage = totalStorage;
        this.coProcessors = coProcessors;
    }

    public TimeWheelCraftingCpuPoolHost getHost() {
        return host;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public long getAvailableStorage() {
        return remainingStorage;
    }

    public int getCoProcessors() {
        return coProcessors;
    }

    public boolean hasInfiniteStorage() {
        return infiniteStorage;
    }

    public void setInfiniteStorage(boolean infiniteStorage) {
        this.infiniteStorage = infiniteStorage;
    }

    public List<TimeWheelCraftingCPU> getActiveCpus() {
        return activeCpus;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (!infiniteStorage && plan.bytes() > remainingStorage) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }
        TimeWheelCraftingCPU cpu = new TimeWheelCraftingCPU(
                host instanceof TimeWheelCraftingCpuHost cpuHost ? cpuHost : null, coProcessors);
        ICraftingSubmitResult result = cpu.submitJob(grid, plan, source, requester);
        if (result.successful()) {
            activeCpus.add(cpu);
            if (!infiniteStorage) {
                remainingStorage -= Math.max(0, plan.bytes());
            }
        }
        return result;
    }

    public void finish(TimeWheelCraftingCPU cpu) {
        if (activeCpus.remove(cpu) && !infiniteStorage && cpu.getPlan() != null) {
            remainingStorage = Math.min(totalStorage, remainingStorage + Math.max(0, cpu.getPlan().bytes()));
        }
        cpu.cancelJob();
    }

    public CraftingJobStatus getJobStatus() {
        for (TimeWheelCraftingCPU cpu : activeCpus) {
            CraftingJobStatus status = cpu.getJobStatus();
            if (status != null) {
                return status;
            }
        }
        return null;
    }
}
