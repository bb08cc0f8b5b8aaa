// Stand-in for AdvancedAE's AdvCraftingCPU: one job running on a quantum computer, with its own storage.
package net.pedroksl.advanced_ae.common.cluster;

public class AdvCraftingCPU {
    private long availableStorage;

    public AdvCraftingCPU(long availableStorage) {
        this.availableStorage = availableStorage;
    }

    public long getAvailableStorage() {
        return availableStorage;
    }

    public void setAvailableStorage(long availableStorage) {
        this.availableStorage = availableStorage;
    }
}
