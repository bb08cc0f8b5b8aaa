// Stand-in for AE2-LT's BigCraftingService: a Tianshu controller's staged big crafting orders.
package com.moakiee.ae2lt.crafting.big;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.thunderbolt.core.crafting.big.BigCraftingPlanner;

import java.math.BigInteger;

public class BigCraftingService {
    private final TianshuSupercomputerControllerBlockEntity host;
    private AEKey output;

    public BigCraftingService(TianshuSupercomputerControllerBlockEntity host) {
        this.host = host;
    }

    public TianshuSupercomputerControllerBlockEntity getHost() {
        return host;
    }

    public boolean busy() {
        return output != null;
    }

    public boolean submit(AEKey output, BigInteger units, BigCraftingPlanner.Result<AEKey> result,
            IActionSource source) {
        if (busy() || result == null) {
            return false;
        }
        this.output = output;
        return true;
    }

    public void finish() {
        output = null;
    }
}
