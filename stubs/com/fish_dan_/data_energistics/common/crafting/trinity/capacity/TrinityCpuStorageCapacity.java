// Stand-in for Data Energistics's TrinityCpuStorageCapacity: a Trinity CPU's storage size in AE2 bytes.
package com.fish_dan_.data_energistics.common.crafting.trinity.capacity;

public final class TrinityCpuStorageCapacity {
    private final long bytes;

    private TrinityCpuStorageCapacity(long bytes) {
        this.bytes = bytes;
    }

    public static TrinityCpuStorageCapacity finite(long bytes) {
        return new TrinityCpuStorageCapacity(Math.max(0, bytes));
    }

    public long toAe2Long() {
        return bytes;
    }
}
