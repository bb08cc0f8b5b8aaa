/*
 * Stops an ECO threading core from spawning a CPU for a plan while its cluster has reservations
 * and either no task slot is free or the plan's size is negative or above the reduced available
 * storage. In that case spawn returns null instead of a CPU.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;

import com.brirotro.brirotro.CpuReservations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses ECO thread spawns while reservations leave no slot or storage for the plan.
 */
@Pseudo
@Mixin(
        targets = "cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity",
        remap = false)
public abstract class EcoSlotReservationMixin {
    @Inject(method = "spawn", at = @At("HEAD"), cancellable = true)
    private void aud$slot(ICraftingPlan plan, CallbackInfoReturnable<ECOCraftingCPU> cir) {
        // The double cast through Object lets the mixin treat itself as the target block entity
        // and its cluster as NEComputationCluster.
        var holder = (ECOComputationThreadingCoreBlockEntity) (Object) this;
        var cluster = (NEComputationCluster) (Object) holder.getCluster();
        // A core without a cluster, or a cluster without reservations, spawns as usual.
        if (cluster != null
                && CpuReservations.hasReservations(cluster)
                && (!CpuReservations.allowEcoTask(cluster)
                || plan.bytes() < 0L || plan.bytes() > cluster.getAvailableStorage())) {
            cir.setReturnValue(null);
        }
    }
}
