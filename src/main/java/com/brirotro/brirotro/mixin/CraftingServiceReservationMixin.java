/*
 * Makes reserved solving tasks appear among the CPUs of AE2's crafting service. hasCpu accepts any
 * task that CpuReservations ties to this grid. getCpus lists those tasks in place of Trinity CPUs
 * flagged as solving. The redirect removes solving tasks again inside
 * dataEnergistics$hasExternalCraftingCpu, and the getCpus call it wraps still passes through
 * aud$tasks, so the tasks are present before that filter runs.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.me.service.CraftingService;

import com.brirotro.brirotro.CpuReservations;
import com.brirotro.brirotro.TrinitySolvingCpu;
import com.google.common.collect.ImmutableSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingService.class, remap = false, priority = 1100)
public abstract class CraftingServiceReservationMixin {
    @Shadow
    @Final
    private IGrid grid;

    @Inject(method = "hasCpu", at = @At("HEAD"), cancellable = true)
    private void aud$knownTask(ICraftingCPU cpu, CallbackInfoReturnable<Boolean> cir) {
        // Answers true without running the original lookup when the CPU is a task on this grid;
        // every other CPU falls through to it.
        if (CpuReservations.isTaskOnGrid(cpu, grid)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getCpus", at = @At("RETURN"), cancellable = true)
    private void aud$tasks(CallbackInfoReturnable<ImmutableSet<ICraftingCPU>> cir) {
        var tasks = CpuReservations.tasksFor(grid);
        // With no tasks, the original set is returned unchanged.
        if (!tasks.isEmpty()) {
            // Drops Trinity CPUs flagged as solving, keeps every other CPU and adds the grid's
            // tasks; the builder discards duplicates.
            cir.setReturnValue(ImmutableSet.<ICraftingCPU>builder()
                    .addAll(cir.getReturnValue().stream()
                            .filter(cpu -> !(cpu instanceof TrinitySolvingCpu trinity)
                                    || !trinity.aud$isSolving())
                            .toList())
                    .addAll(tasks)
                    .build());
        }
    }

    /**
     * Hides solving tasks from the external crafting CPU check.
     */
    @Redirect(
            method = "dataEnergistics$hasExternalCraftingCpu",
            at = @At(value = "INVOKE", target = "Lappeng/me/service/CraftingService;getCpus()Lcom/google/common/collect/ImmutableSet;"),
            require = 0
    )
    private ImmutableSet<ICraftingCPU> aud$craftingCandidates(CraftingService service) {
        // With require = 0, the mixin still applies when the target method is absent, and the
        // redirect then does nothing.
        return service.getCpus().stream()
                .filter(cpu -> !CpuReservations.isSolvingTask(cpu))
                .collect(ImmutableSet.toImmutableSet());
    }
}
