// Stand-in for Applied Energistics 2's CraftingService: the grid's crafting CPUs and job submission.
package appeng.me.service;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Set;

public class CraftingService implements ICraftingService {
    private final IGrid grid;
    private final Set<ICraftingCPU> cpus = new LinkedHashSet<>();

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    public void addCpu(ICraftingCPU cpu) {
        cpus.add(cpu);
    }

    @Override
    public ImmutableSet<ICraftingCPU> getCpus() {
        return ImmutableSet.copyOf(cpus);
    }

    @Override
    public boolean hasCpu(ICraftingCPU cpu) {
        return cpus.contains(cpu);
    }

    /**
     * Tries idle clusters in insertion order and gives CPU_BUSY when none accepts the job; AE2
     * sorts the suitable CPUs first and reports that no CPU was found instead.
     */
    public ICraftingSubmitResult submitJob(ICraftingPlan plan, ICraftingRequester requester, ICraftingCPU target,
            IActionSource source) {
        for (ICraftingCPU cpu : getCpus()) {
            if ((target == null || target == cpu) && cpu instanceof CraftingCPUCluster cluster && !cluster.isBusy()) {
                ICraftingSubmitResult result = cluster.submitJob(grid, plan, source, requester);
                if (result.successful() || target != null) {
                    return result;
                }
            }
        }
        return CraftingSubmitResult.CPU_BUSY;
    }

    public boolean dataEnergistics$hasExternalCraftingCpu() {
        for (ICraftingCPU cpu : getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster)) {
                return true;
            }
        }
        return false;
    }
}
