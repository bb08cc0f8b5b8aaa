// Stand-in for AE2-LT's TimeWheelCraftingCpuPoolHost: what owns a time-wheel CPU pool.
package com.moakiee.ae2lt.crafting.timewheel;

public interface TimeWheelCraftingCpuPoolHost {
    TimeWheelCraftingCpuPool getTimeWheelCraftingCpuPool();
}
