/*
 * Applies CPU reservations to a time-wheel CPU pool. Available storage and co-processors are
 * reduced to what CpuReservations reports as remaining for this pool. When the pool has
 * reservations, a job submission is checked against the pool's raw remaining storage and refused
 * as too small before the original submitJob runs.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPool", remap = false)
public abstract class LightningReservationMixin {
    /**
     * The pool's unadjusted free storage, used for the submission check instead of the reduced
     * getAvailableStorage value.
     */
    @Shadow private long remainingStorage;

    @Inject(method = "getAvailableStorage", at = @At("RETURN"), cancellable = true)
    private void aud$storage(CallbackInfoReturnable<Long> cir) {
        // The original storage figure goes through remainingStorage, so any caller of
        // getAvailableStorage sees the reduced amount.
        cir.setReturnValue(CpuReservations.remainingStorage(this, cir.getReturnValue()));
    }

    @Inject(method = "getCoProcessors", at = @At("RETURN"), cancellable = true)
    private void aud$parallel(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CpuReservations.remainingParallel(this, cir.getReturnValue()));
    }

    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true)
    private void aud$submit(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Without reservations, submission is not checked here at all. With reservations,
        // allowStorage decides from the plan's byte size and the raw remaining storage.
        if (CpuReservations.hasReservations(this) && !CpuReservations.allowStorage(this, plan.bytes(), remainingStorage)) {
            // Setting a return value at HEAD cancels the method, so the original submitJob does
            // not run for a refused plan.
            cir.setReturnValue(CraftingSubmitResult.CPU_TOO_SMALL);
        }
    }
}
