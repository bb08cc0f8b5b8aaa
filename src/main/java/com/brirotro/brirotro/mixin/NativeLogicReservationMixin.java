/*
 * Applies the same reservation rules to CraftingCpuLogic.trySubmitJob as to the cluster, using the
 * shadowed cluster as the key for CpuReservations.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts job submission in the CPU logic: a reserved cluster refuses new jobs, and successful
 * jobs are recorded.
 */
@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class NativeLogicReservationMixin {
    /**
     * The owning cluster; reservations and recorded jobs are looked up by this object, not by the
     * logic instance.
     */
    @Shadow @Final private CraftingCPUCluster cluster;

    @Inject(method = "trySubmitJob", at = @At("HEAD"), cancellable = true)
    private void aud$submit(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // A reserved cluster makes trySubmitJob return CPU_BUSY without running the original
        // method body.
        if (CpuReservations.reservedTask(cluster)) cir.setReturnValue(CraftingSubmitResult.CPU_BUSY);
    }

    @Inject(method = "trySubmitJob", at = @At("RETURN"))
    private void aud$record(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Reached only when the original trySubmitJob returns, so jobs refused above are never
        // recorded; only successful results store the plan's byte size.
        if (cir.getReturnValue().successful()) CpuReservations.recordJob(cluster, plan.bytes());
    }
}
