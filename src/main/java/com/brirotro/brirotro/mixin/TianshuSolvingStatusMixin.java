/*
 * Supplies a pooled solving status from CpuReservations for a time-wheel CPU pool whose own
 * getJobStatus returned null.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.crafting.CraftingJobStatus;

import com.brirotro.brirotro.CpuReservations;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1300 is above the default of 1000, which changes where this mixin is ordered among
 * others on the pool class.
 */
@Mixin(value = TimeWheelCraftingCpuPool.class, remap = false, priority = 1300)
public abstract class TianshuSolvingStatusMixin {
    @Inject(method = "getJobStatus", at = @At("RETURN"), cancellable = true)
    private void aud$status(CallbackInfoReturnable<CraftingJobStatus> cir) {
        // An existing status is never overwritten.
        if (cir.getReturnValue() != null) return;
        CraftingJobStatus status = CpuReservations.pooledSolvingStatus(this);
        // If CpuReservations has no solving status either, callers still receive null.
        if (status != null) cir.setReturnValue(status);
    }
}
