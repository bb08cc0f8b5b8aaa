// Stand-in for AdvancedAE's AdvCraftingCPUCluster: a quantum computer with storage, co-processors, flags and its running jobs.
package net.pedroksl.advanced_ae.common.cluster;

import appeng.api.networking.IGrid;

import java.util.ArrayList;
import java.util.List;

public class AdvCraftingCPUCluster {
    private final List<AdvCraftingCPU> activeCpus = new ArrayList<>();
    private long availableStorage;
    private int coProcessors;
    private boolean active;
    private boolean destroyed;
    private IGrid grid;

    public long getAvailableStorage() {
        return availableStorage;
    }

    public void setAvailableStorage(long availableStorage) {
        this.availableStorage = availableStorage;
    }

    public int getCoProcessors() {
        return coProcessors;
    }

    public void setCoProcessors(int coProcessors) {
        this.coProcessors = coProcessors;
    }

    public List<AdvCraftingCPU> getActiveCPUs() {
        return activeCpus;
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

    public IGrid getGrid() {
        return grid;
    }

    public void setGrid(IGrid grid) {
        this.grid = grid;
    }
}
