/*
 * Adds a solving flag to each Trinity virtual cpu and makes the cpu report storage reduced by
 * CpuReservations. While solving, the cpu claims to be busy, refuses release and new jobs, and
 * shows a solving name and a task status from CpuReservations. It also routes cancellation to
 * CpuReservations.cancelTask. Successful worker job submissions record their plan size, which
 * aud$freeStorage and the replanning hook later read.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import com.brirotro.brirotro.CpuReservations;
import com.brirotro.brirotro.TrinitySolvingCpu;
import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreVirtualCpu;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        value = TrinityDataCoreVirtualCpu.class,
        remap = false)
public abstract class TrinityVirtualCpuReservationMixin implements TrinitySolvingCpu {
    @Shadow
    @Final
    private TrinityDataCoreBlockEntity host;

    /**
     * Set and cleared by the runtime mixin when a worker is acquired or released as a task.
     */
    @Unique
    private boolean aud$solving;

    @Inject(method = "getAvailableStorage", at = @At("RETURN"), cancellable = true)
    private void aud$storage(CallbackInfoReturnable<Long> cir) {
        // Replaces the available storage with what remains after reservations on the host core.
        cir.setReturnValue(CpuReservations.trinityRemainingStorage(
                this.host,
                cir.getReturnValue()));
    }

    @Inject(method = "storageCapacity", at = @At("RETURN"), cancellable = true)
    private void aud$capacity(CallbackInfoReturnable<TrinityCpuStorageCapacity> cir) {
        TrinityCpuStorageCapacity capacity = cir.getReturnValue();
        long physical = capacity.toAe2Long();
        long remaining = CpuReservations.trinityRemainingStorage(this.host, physical);
        // Only swaps in a finite capacity when reservations change the number, so an unreduced
        // capacity object passes through unchanged.
        if (remaining != physical) {
            cir.setReturnValue(TrinityCpuStorageCapacity.finite(remaining));
        }
    }

    @Inject(method = "submitWorkerJob", at = @At("RETURN"))
    private void aud$recordJob(
            IGrid grid,
            ICraftingPlan plan,
            IActionSource source,
            ICraftingRequester requester,
            CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Failed submissions reserve nothing, and a solving cpu never reaches this point because
        // the head injection returns CPU_BUSY first.
        if (cir.getReturnValue().successful()) {
            CpuReservations.recordJob(this, plan.bytes());
        }
    }

    @Override
    public boolean aud$isSolving() {
        return this.aud$solving;
    }

    @Override
    public void aud$setSolving(boolean solving) {
        this.aud$solving = solving;
    }

    @Inject(method = "isBusy", at = @At("HEAD"), cancellable = true)
    private void aud$busy(CallbackInfoReturnable<Boolean> cir) {
        // A solving cpu counts as busy even with no job running.
        if (this.aud$solving) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = {"isReleasable", "canAcceptJob"}, at = @At("HEAD"), cancellable = true)
    private void aud$occupied(CallbackInfoReturnable<Boolean> cir) {
        // Keeps the runtime from releasing a cpu held as a solving task or assigning jobs to it.
        if (this.aud$solving) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = {"submitJob", "submitWorkerJob"}, at = @At("HEAD"), cancellable = true)
    private void aud$reject(CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        if (this.aud$solving) {
            // Both submission paths fail with CPU_BUSY while solving.
            cir.setReturnValue(CraftingSubmitResult.CPU_BUSY);
        }
    }

    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void aud$name(CallbackInfoReturnable<Component> cir) {
        if (this.aud$solving) {
            cir.setReturnValue(Component.translatable(
                    "gui.brirotro.cpu_solving_task"));
        }
    }

    @Inject(method = "getJobStatus", at = @At("HEAD"), cancellable = true)
    private void aud$status(CallbackInfoReturnable<CraftingJobStatus> cir) {
        if (this.aud$solving) {
            // Status comes from CpuReservations rather than from the cpu's own job.
            cir.setReturnValue(CpuReservations.taskStatus(this));
        }
    }

    @Inject(method = "cancelJob", at = @At("HEAD"), cancellable = true)
    private void aud$cancel(CallbackInfo ci) {
        // Cancels the solving task in place of the cpu's normal cancellation, which is skipped.
        if (this.aud$solving) {
            CpuReservations.cancelTask(this);
            ci.cancel();
        }
    }
}
