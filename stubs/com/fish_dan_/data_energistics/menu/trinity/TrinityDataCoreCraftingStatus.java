// Stand-in for Data Energistics's TrinityDataCoreCraftingStatus: the Trinity core's CPU summary shown in its menu.
package com.fish_dan_.data_energistics.menu.trinity;

import appeng.api.stacks.AEKey;

public record TrinityDataCoreCraftingStatus(AEKey target, int busyCpuCount, int cpuPartitionCount,
        int busyCpuPartitionCount, long cpuStorageBytes, int cpuCoProcessors) {
}
