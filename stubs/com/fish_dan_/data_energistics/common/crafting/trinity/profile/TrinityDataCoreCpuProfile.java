// Stand-in for Data Energistics's TrinityDataCoreCpuProfile: the core's storage, co-processors, partitions and active flag.
package com.fish_dan_.data_energistics.common.crafting.trinity.profile;

import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;

public record TrinityDataCoreCpuProfile(TrinityCpuStorageCapacity storageCapacity, int coProcessors,
        int partitionCount, boolean active) {
    public TrinityDataCoreCpuPartitionProfile partition(int number) {
        return new TrinityDataCoreCpuPartitionProfile(number, storageCapacity, coProcessors);
    }
}
