// Stand-in for NeoECOAE's ECOCraftingCPU: one job running in a computation cluster's threading core.
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;

public class ECOCraftingCPU {
    private final NEComputationCluster cluster;
    private ICraftingPlan plan;

    public ECOCraftingCPU(NEComputationCluster cluster, ICraftingPlan plan) {
        this.cluster = cluster;
        this.plan = plan;
    }

    public NEComputationCluster getCluster() {
        return cluster;
    }

    public ICraftingPlan getPlan() {
        return plan;
    }

    public void setPlan(ICraftingPlan plan) {
        this.plan = plan;
    }

    public CraftingJobStatus getJobStatus() {
        if (plan == null || plan.finalOutput() == null) {
            return null;
        }
        return new CraftingJobStatus(plan.finalOutput(), plan.finalOutput().amount(), 0L, 0L);
    }
}
