// Stand-in for Applied Energistics 2's CraftingCpuLogic: the job a crafting CPU runs, its submission and status.
package appeng.crafting.execution;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.me.cluster.implementations.CraftingCPUCluster;

public class CraftingCpuLogic {
    private final CraftingCPUCluster cluster;
    private ICraftingPlan job;
    private long startNanos;

    public CraftingCpuLogic(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Records only the plan and start time, and its status later reports progress 0; AE2 also
     * pulls the plan's ingredients from the network and fails if it cannot.
     */
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (job != null) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        if (plan.bytes() > cluster.getAvailableStorage()) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }
        this.job = plan;
        this.startNanos = System.nanoTime();
        return CraftingSubmitResult.SUCCESS;
    }

    public boolean hasJob() {
        return job != null;
    }

    public CraftingJobStatus getJobStatus() {
        if (job == null) {
            return null;
        }
        long total = job.finalOutput() == null ? 0 : job.finalOutput().amount();
        return new CraftingJobStatus(job.finalOutput(), total, 0L, System.nanoTime() - startNanos);
    }

    public void cancel() {
        job = null;
    }
}
