// Stand-in for OmniSequence's OmniCraftingServiceBridge: the grid crafting service OmniSequence installs, listing core lanes.
package com.atir.molecularmanipulator.integration.ae2;

import appeng.api.networking.IGrid;
import appeng.me.service.CraftingService;

public class OmniCraftingServiceBridge extends CraftingService {
    public OmniCraftingServiceBridge(IGrid grid) {
        super(grid);
    }
}
