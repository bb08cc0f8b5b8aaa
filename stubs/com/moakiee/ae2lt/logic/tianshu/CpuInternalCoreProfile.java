// Stand-in for AE2-LT's CpuInternalCoreProfile: the storage, co-processors and dispatch rate of a Tianshu core.
package com.moakiee.ae2lt.logic.tianshu;

public record CpuInternalCoreProfile(long storageBytes, int coProcessors, int parallelism, String mainCore) {
}
