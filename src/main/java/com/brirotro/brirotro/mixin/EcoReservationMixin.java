/*
 * Fits the ECO computation cluster to the reservations held in CpuReservations. Reported storage
 * and pooled parallelism are reduced after the original methods return. Three HEAD checks refuse
 * plan replacements and local job spawns that the reduced figures cannot hold, or that find no
 * free task slot. The class also implements CpuUntrackedStorage by summing the bytes of the big
 * order plans. Calls to getAvailableStorage inside this mixin go through the aud$storage injection
 * and so return the reduced value.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;

import com.brirotro.brirotro.CpuReservations;
import com.brirotro.brirotro.CpuUntrackedStorage;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies reservations to the ECO computation cluster's storage, parallelism
 * and job admission, and reports the storage held by its big order plans.
 */
@Pseudo
@Mixin(
        targets = "cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster",
        remap = false)
public abstract class EcoReservationMixin implements CpuUntrackedStorage {
    @Shadow
    @Final
    private Map<ICraftingPlan, Boolean> bigOrderPlans;

    @Shadow
    public abstract long getAvailableStorage();

    @Override
    public long aud$untrackedStorage() {
        // Sums plan sizes with negative sizes counted as zero and saturates at Long.MAX_VALUE
        // instead of overflowing.
        long storage = 0L;
        for (var plan : bigOrderPlans.keySet()) {
            long bytes = Math.max(0L, plan.bytes());
            storage = Long.MAX_VALUE - storage < bytes ? Long.MAX_VALUE : storage + bytes;
        }
        return storage;
    }

    @Inject(method = "replaceBigOrderPlan", at = @At("HEAD"), cancellable = true)
    private void aud$replace(ECOCraftingCPU cpu, ICraftingPlan plan,
            CallbackInfoReturnable<Boolean> cir) {
        if (!CpuReservations.hasReservations(this)) {
            return;
        }
        long capacity = getAvailableStorage();
        // The CPU's current plan is added back because the new plan takes its place. For example,
        // with 1,000 available and a 400-byte current plan, a 1,300-byte plan passes and a
        // 1,500-byte plan is refused.
        long previous = cpu.getPlan() == null ? 0L : Math.max(0L, cpu.getPlan().bytes());
        // Saturates at Long.MAX_VALUE so that a huge capacity plus the previous plan cannot wrap
        // around.
        long availableForThis = Long.MAX_VALUE - capacity < previous ? Long.MAX_VALUE : capacity + previous;
        if (plan.bytes() < 0L || plan.bytes() > availableForThis) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getAvailableStorage", at = @At("RETURN"), cancellable = true)
    private void aud$storage(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(CpuReservations.remainingStorage(this, cir.getReturnValue()));
    }

    @Inject(method = "getPooledParallelism", at = @At("RETURN"), cancellable = true)
    private void aud$parallel(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CpuReservations.remainingParallel(this, cir.getReturnValue()));
    }

    /**
     * Reports the cluster busy when reservations leave no ECO task slot.
     */
    @Inject(method = "trySpawnLocalJob", at = @At("HEAD"), cancellable = true)
    private void aud$slot(CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // Unlike the admission check, this runs whether or not reservations exist and leaves the
        // decision to allowEcoTask. The handler takes only the callback, which Mixin allows when
        // no target arguments are needed.
        if (!CpuReservations.allowEcoTask(this)) {
            cir.setReturnValue(CraftingSubmitResult.CPU_BUSY);
        }
    }

    /**
     * Refuses plans with invalid size or larger than the storage left after reservations.
     */
    @Inject(method = "trySpawnLocalJob", at = @At("HEAD"), cancellable = true)
    private void aud$admission(
            IGrid grid,
            ICraftingPlan plan,
            IActionSource source,
            ICraftingRequester requester,
            CallbackInfoReturnable<ICraftingSubmitResult> cir
    ) {
        // Refuses plans with a negative size as well as plans larger than the storage left after
        // reservations.
        if (CpuReservations.hasReservations(this)
                && (plan.bytes() < 0L || plan.bytes() > getAvailableStorage())) {
            cir.setReturnValue(CraftingSubmitResult.CPU_TOO_SMALL);
        }
    }
}
