/*
 * Fills in the job status of a time-wheel crafting CPU that has none. If the CPU's host is a pool
 * host, the pool's solving status from CpuReservations is returned; a status the CPU already has
 * is never replaced.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.crafting.CraftingJobStatus;

import com.brirotro.brirotro.CpuReservations;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCPU;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuHost;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPoolHost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** When a time-wheel CPU has no job, shows the solving status of the CPU pool it belongs to. */
@Mixin(value = TimeWheelCraftingCPU.class, remap = false, priority = 1300)
public abstract class TianshuCpuSolvingStatusMixin {
    /**
     * The host the CPU belongs to; only a pool host leads to a pool status.
     */
    @Shadow public abstract TimeWheelCraftingCpuHost getHost();

    @Inject(method = "getJobStatus", at = @At("RETURN"), cancellable = true)
    private void aud$status(CallbackInfoReturnable<CraftingJobStatus> cir) {
        // A non-null status from the original method is kept as it is.
        if (cir.getReturnValue() != null) return;
        // For hosts that are not pool hosts, the original null is returned.
        if (getHost() instanceof TimeWheelCraftingCpuPoolHost poolHost) {
            CraftingJobStatus status = CpuReservations.pooledSolvingStatus(poolHost.getTimeWheelCraftingCpuPool());
            // A null pool status leaves the original null in place.
            if (status != null) cir.setReturnValue(status);
        }
    }
}
