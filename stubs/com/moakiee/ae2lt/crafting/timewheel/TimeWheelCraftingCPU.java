// Stand-in for AE2-LT's TimeWheelCraftingCPU: one job of a time-wheel pool with its co-processors.
package com.moakiee.ae2lt.crafting.timewheel;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

public class TimeWheelCraftingCPU {
    private final TimeWheelCraftingCpuHost host;
    private final int coProcessors;
    private ICraftingPlan plan;

    public TimeWheelCraftingCPU(TimeWheelCraftingCpuHost host, int coProcessors) {
        this.host = host;
        this.coProcessors = coProcessors;
    }

    public TimeWheelCraftingCpuHost getHost() {
        return host;
    }

    public ICraftingPlan getPlan() {
        return plan;
    }

    public boolean hasPersistentState() {
        return plan != null;
    }

    public int getCoProcessors() {
        return coProcessors;
    }

    public int getSuccessfulDispatchesPerTick() {
        return coProcessors + 1;
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (this.plan != null) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        this.plan = plan;
        return CraftingSubmitResult.SUCCESS;
    }

    public void cancelJob() {
        plan = null;
    }

    public CraftingJobStatus getJobStatus() {
        if (plan == null || plan.finalOutput() == null) {
            return null;
        }
        return new CraftingJobStatus(plan.finalOutput(), plan.finalOutput().amount(), 0L, 0L);
    }
}
