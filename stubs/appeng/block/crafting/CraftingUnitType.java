// Stand-in for Applied Energistics 2's crafting unit type: the storage bytes and accelerator threads a crafting block adds.
package appeng.block.crafting;

public class CraftingUnitType {
    private final long storageBytes;
    private final int acceleratorThreads;

    public CraftingUnitType(long storageBytes, int acceleratorThreads) {
        this.storageBytes = storageBytes;
        this.acceleratorThreads = acceleratorThreads;
    }

    public long getStorageBytes() {
        return storageBytes;
    }

    public int getAcceleratorThreads() {
        return acceleratorThreads;
    }
}
