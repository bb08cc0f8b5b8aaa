// Stand-in for Data Energistics's TrinityDataCoreCpuPartitionProfile: one worker partition's number, storage and co-processors.
package com.fish_dan_.data_energistics.common.crafting.trinity.profile;

import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;

public record TrinityDataCoreCpuPartitionProfile(int number, TrinityCpuStorageCapacity storageCapacity, int coProcessors) {
}
