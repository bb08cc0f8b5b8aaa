/*
 * When an ECO crafting CPU reports no job status, this fills in the status that CpuReservations
 * derives for the CPU's cluster. Only a null original status is replaced, and a null from
 * ecoSolvingStatus leaves the result null.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.crafting.CraftingJobStatus;

import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ECOCraftingCPU.class, remap = false, priority = 1300)
public abstract class EcoSolvingStatusMixin {
    @Shadow
    public abstract NEComputationCluster getCluster();

    @Inject(method = "getJobStatus", at = @At("RETURN"), cancellable = true)
    private void aud$status(CallbackInfoReturnable<CraftingJobStatus> cir) {
        // Any job status the CPU reports itself is kept as it is.
        if (cir.getReturnValue() != null) {
            return;
        }
        var status = CpuReservations.ecoSolvingStatus(getCluster());
        if (status != null) {
            cir.setReturnValue(status);
        }
    }
}
