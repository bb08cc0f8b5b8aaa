// Stand-in for Applied Energistics 2's Grid: a network holding a storage service and a crafting service.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;

public class Grid implements IGrid {
    private final StorageService storageService = new StorageService();
    private ICraftingService craftingService = new CraftingService(this);

    @Override
    public IStorageService getStorageService() {
        return storageService;
    }

    @Override
    public ICraftingService getCraftingService() {
        return craftingService;
    }

    public void setCraftingService(ICraftingService craftingService) {
        this.craftingService = craftingService;
    }
}
