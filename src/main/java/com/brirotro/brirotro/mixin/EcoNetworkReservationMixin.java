/*
 * Cancels job submissions to the ECO computation network that the storage left after reservations
 * cannot hold. Before submitJob runs, and only while the network cluster has reservations,
 * CpuReservations.allowStorage receives the plan's bytes and the pooled available storage. A
 * refusal returns CPU_TOO_SMALL, and the original body is skipped.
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

/**
 * Rejects ECO network jobs that do not fit the pooled storage left by reservations.
 */
@Pseudo
@Mixin(
        targets = "cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationNetworkCluster",
        remap = false)
public abstract class EcoNetworkReservationMixin {
    @Shadow
    public abstract long getPooledAvailableStorage();

    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true)
    private void aud$submit(
            IGrid grid,
            ICraftingPlan plan,
            IActionSource source,
            ICraftingRequester requester,
            CallbackInfoReturnable<ICraftingSubmitResult> cir
    ) {
        // Without reservations, the check is skipped and submitJob runs as before.
        if (CpuReservations.hasReservations(this)
                && !CpuReservations.allowStorage(this, plan.bytes(), getPooledAvailableStorage())) {
            cir.setReturnValue(CraftingSubmitResult.CPU_TOO_SMALL);
        }
    }
}
