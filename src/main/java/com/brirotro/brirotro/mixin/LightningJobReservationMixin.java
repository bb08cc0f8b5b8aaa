/*
 * Adjusts a time-wheel crafting CPU. It records each successfully submitted job with its byte size
 * in CpuReservations, and both the co-processor count and dispatches per tick are reduced to the
 * parallel capacity that CpuReservations reports as remaining for this CPU.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCPU", remap = false)
public abstract class LightningJobReservationMixin {
    /**
     * The raw co-processor count, read directly so the dispatch limit is not based on the already
     * adjusted getter.
     */
    @Shadow @Final private int coProcessors;

    @Inject(method = "submitJob", at = @At("RETURN"))
    private void aud$record(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Runs only when the original submitJob reaches a return, and only successful results are
        // recorded with plan.bytes().
        if (cir.getReturnValue().successful()) CpuReservations.recordJob(this, plan.bytes());
    }

    @Inject(method = "getCoProcessors", at = @At("RETURN"), cancellable = true)
    private void aud$parallel(CallbackInfoReturnable<Integer> cir) {
        // The original count is passed to remainingParallel, and its result replaces what callers
        // see.
        cir.setReturnValue(CpuReservations.remainingParallel(this, cir.getReturnValue()));
    }

    @Inject(method = "getSuccessfulDispatchesPerTick", at = @At("RETURN"), cancellable = true)
    private void aud$dispatch(CallbackInfoReturnable<Integer> cir) {
        int limit = CpuReservations.remainingParallel(this, coProcessors);
        // One dispatch is added to the remaining parallel count, for example 3 remaining gives 4
        // dispatches per tick, while Integer.MAX_VALUE is passed through because adding one would
        // overflow to a negative value.
        cir.setReturnValue(limit == Integer.MAX_VALUE ? limit : limit + 1);
    }
}
