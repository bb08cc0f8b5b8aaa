// Stand-in for NeoECOAE's NEComputationCluster: a computation subsystem with storage, threads, threading cores and an optional network pool.
package cn.dancingsnow.neoecoae.multiblock.cluster;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NEComputationCluster extends NECluster<NEComputationCluster> {
    private final Map<ICraftingPlan, Boolean> bigOrderPlans = new LinkedHashMap<>();
    private final List<ECOComputationThreadingCoreBlockEntity> threadingCores = new ArrayList<>();
    private long totalStorage;
    private int ownMaxThreads;
    private boolean active;
    private boolean destroyed;
    private IGridNode node;
    private NEComputationNetworkCluster networkCluster;

    public void addThreadingCore(ECOComputationThreadingCoreBlockEntity core) {
        threadingCores.add(core);
        core.setCluster(this);
    }

    public List<ECOComputationThreadingCoreBlockEntity> getThreadingCores() {
        return threadingCores;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public void setTotalStorage(long totalStorage) {
        this.totalStorage = totalStorage;
    }

    public int getOwnMaxThreads() {
        return ownMaxThreads;
    }

    public void setOwnMaxThreads(int ownMaxThreads) {
        this.ownMaxThreads = ownMaxThreads;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public IGridNode getNode() {
        return node;
    }

    public void setNode(IGridNode node) {
        this.node = node;
    }

    public NEComputationNetworkCluster getNetworkCluster() {
        return networkCluster;
    }

    public void setNetworkCluster(NEComputationNetworkCluster networkCluster) {
        this.networkCluster = networkCluster;
    }

    private List<NEComputationCluster> pool() {
        return networkCluster == null ? List.of(this) : networkCluster.getMembers();
    }

    public long getPooledTotalStorage() {
        long storage = 0;
        for (NEComputationCluster member : pool()) {
            storage += member.getTotalStorage();
        }
        return storage;
    }

    public int getPooledParallelism() {
        int threads = 0;
        for (NEComputationCluster member : pool()) {
            threads += member.getOwnMaxThreads();
        }
        return threads;
    }

    public long getAvailableStorage() {
        return freeStorage();
    }

    /** The pool's storage less its running jobs' bytes; big orders are not counted. */
    long freeStorage() {
        long used = 0;
        for (NEComputationCluster member : pool()) {
            for (ECOComputationThreadingCoreBlockEntity core : member.getThreadingCores()) {
                for (ECOCraftingCPU cpu : core.getCpus()) {
                    if (cpu != null && cpu.getPlan() != null && !member.bigOrderPlans.containsKey(cpu.getPlan())) {
                        used += Math.max(0, cpu.getPlan().bytes());
                    }
                }
            }
        }
        return Math.max(0, getPooledTotalStorage() - used);
    }

    public int getActiveCPUCount() {
        int count = 0;
        for (ECOComputationThreadingCoreBlockEntity core : threadingCores) {
            for (ECOCraftingCPU cpu : core.getCpus()) {
                if (cpu != null) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean replaceBigOrderPlan(ECOCraftingCPU cpu, ICraftingPlan plan) {
        if (cpu.getPlan() != null) {
            bigOrderPlans.remove(cpu.getPlan());
        }
        bigOrderPlans.put(plan, true);
        cpu.setPlan(plan);
        return true;
    }

    public ICraftingSubmitResult trySpawnLocalJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (plan.bytes() > getAvailableStorage()) {
            return CraftingSubmitResult.CPU_TOO_SMALL;
        }
        for (ECOComputationThreadingCoreBlockEntity core : threadingCores) {
            if (core.spawn(plan) != null) {
                return CraftingSubmitResult.SUCCESS;
            }
        }
        return CraftingSubmitResult.CPU_BUSY;
    }
}
