/*
 * Hooks the Trinity CPU logic's replanning step. Right after the execution's remaining plan is
 * replaced, the reserved job size for the logic's cpu is recorded again through CpuReservations.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.CpuReservations;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreVirtualCpu;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.state.TrinityPlanExecution;
import com.fish_dan_.data_energistics.common.crafting.trinity.planning.plan.TrinityCraftingPlan;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(
        targets = "com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreCpuLogic",
        remap = false)
public abstract class TrinityLogicReservationMixin {
    @Shadow
    @Final
    private TrinityDataCoreVirtualCpu cpu;

    @Redirect(method = "advanceTrinityReplanning", at = @At(
            value = "INVOKE",
            target = "Lcom/fish_dan_/data_energistics/common/crafting/trinity/execution/state/TrinityPlanExecution;" +
                    "replaceRemainingPlan(Lcom/fish_dan_/data_energistics/common/crafting/trinity/planning/plan/" +
                    "TrinityCraftingPlan;J)V"))
    private void aud$replannedStorage(TrinityPlanExecution execution, TrinityCraftingPlan plan, long tick) {
        // The original replacement still runs first, so the plan swap itself behaves as before.
        execution.replaceRemainingPlan(plan, tick);
        // Records the larger of the bytes already known for this cpu and the new plan's bytes, so
        // a smaller replan never lowers the reservation: 4096 known and 1024 replanned records
        // 4096.
        CpuReservations.recordJob(
                cpu,
                Math.max(CpuReservations.knownExternalJobBytes(cpu, true), plan.bytes()));
    }
}
