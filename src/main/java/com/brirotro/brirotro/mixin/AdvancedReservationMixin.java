/*
 * After AdvancedAE's crafting cluster computes its free storage or co-processor count, each
 * injection passes the cluster and the original result to CpuReservations and returns that
 * method's figure instead. Because the target class is named only by a string and marked @Pseudo,
 * the mixin can be declared without that class on the compile path.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reduces AdvancedAE cluster storage and co-processors by the active reservations.
 */
@Pseudo
@Mixin(
        targets = "net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster",
        remap = false)
public abstract class AdvancedReservationMixin {
    @Inject(method = "getAvailableStorage", at = @At("RETURN"), cancellable = true)
    private void aud$storage(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(CpuReservations.remainingStorage(this, cir.getReturnValue()));
    }

    @Inject(method = "getCoProcessors", at = @At("RETURN"), cancellable = true)
    private void aud$parallel(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CpuReservations.remainingParallel(this, cir.getReturnValue()));
    }
}
