// Stand-in for AE2-LT's BigCraftingMenus: finds the big crafting service behind a time-wheel pool.
package com.moakiee.ae2lt.crafting.big;

import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPool;

public final class BigCraftingMenus {
    private BigCraftingMenus() {
    }

    public static BigCraftingService service(TimeWheelCraftingCpuPool pool) {
        return pool.getHost() instanceof TianshuSupercomputerControllerBlockEntity controller
                ? controller.bigCrafting()
                : null;
    }
}
