/*
 * Makes an AE2 crafting CPU cluster honour reservations held in CpuReservations. Storage and
 * co-processor getters can be replaced by adjusted values, and while a task is reserved on the
 * cluster, its busy flag, name, job status and cancelling come from CpuReservations, and new
 * submissions are refused as busy. Jobs that do reach the original submitJob and succeed are
 * recorded with their byte size.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.brirotro.brirotro.CpuReservations;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 800 is below the default of 1000, which changes where this mixin is ordered among
 * others targeting the same class.
 */
@Mixin(value = CraftingCPUCluster.class, remap = false, priority = 800)
public abstract class NativeCpuReservationMixin {
    @Inject(method = "getAvailableStorage", at = @At("HEAD"), cancellable = true)
    private void aud$storage(CallbackInfoReturnable<Long> cir) {
        // A null result means no override, so the original getAvailableStorage runs; any non-null
        // value is returned instead and the original is skipped.
        Long adjusted = CpuReservations.adjustedNativeStorage((ICraftingCPU) this);
        if (adjusted != null) cir.setReturnValue(adjusted);
    }

    @Inject(method = "getCoProcessors", at = @At("HEAD"), cancellable = true)
    private void aud$parallel(CallbackInfoReturnable<Integer> cir) {
        // Same rule as storage: null keeps the original co-processor count.
        Integer adjusted = CpuReservations.adjustedNativeParallel((ICraftingCPU) this);
        if (adjusted != null) cir.setReturnValue(adjusted);
    }

    @Inject(method = "isBusy", at = @At("HEAD"), cancellable = true)
    private void aud$busy(CallbackInfoReturnable<Boolean> cir) {
        // A reserved cluster reports busy regardless of its own job state.
        if (CpuReservations.reservedTask(this)) cir.setReturnValue(true);
    }

    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void aud$name(CallbackInfoReturnable<Component> cir) {
        // While reserved, the displayed name comes from CpuReservations rather than the cluster.
        if (CpuReservations.reservedTask(this)) cir.setReturnValue(CpuReservations.taskName(this, null));
    }

    @Inject(method = "getJobStatus", at = @At("HEAD"), cancellable = true)
    private void aud$status(CallbackInfoReturnable<CraftingJobStatus> cir) {
        // While reserved, the status shown is that of the reserved task.
        if (CpuReservations.reservedTask(this)) cir.setReturnValue(CpuReservations.taskStatus(this));
    }

    @Inject(method = "cancelJob", at = @At("HEAD"), cancellable = true)
    private void aud$cancel(CallbackInfo ci) {
        if (CpuReservations.reservedTask(this)) {
            // Cancelling a reserved cluster is passed to CpuReservations, and the original
            // cancelJob is skipped, so the cluster's own job handling does not run for this call.
            CpuReservations.cancelTask(this);
            ci.cancel();
        }
    }

    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true)
    private void aud$submit(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Setting the return value here ends submitJob before its body runs, so the RETURN hook
        // below does not fire for this refusal.
        if (CpuReservations.reservedTask(this)) cir.setReturnValue(CraftingSubmitResult.CPU_BUSY);
    }

    @Inject(method = "submitJob", at = @At("RETURN"))
    private void aud$record(IGrid grid, ICraftingPlan plan, IActionSource source,
                            ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Only successful submissions that ran the original method are recorded, with the plan's
        // byte size.
        if (cir.getReturnValue().successful()) CpuReservations.recordJob(this, plan.bytes());
    }
}
