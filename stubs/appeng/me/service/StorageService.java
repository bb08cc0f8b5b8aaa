// Stand-in for Applied Energistics 2's StorageService: the grid's network inventory.
package appeng.me.service;

import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

public class StorageService implements IStorageService {
    private final NetworkStorage inventory = new NetworkStorage();

    @Override
    public MEStorage getInventory() {
        return inventory;
    }
}
