// Stand-in for AE2-LT's TimeWheelCraftingCpuHost: what owns a time-wheel crafting CPU.
package com.moakiee.ae2lt.crafting.timewheel;

public interface TimeWheelCraftingCpuHost {
}
