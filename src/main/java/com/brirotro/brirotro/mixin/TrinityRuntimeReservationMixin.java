/*
 * Extends the Trinity crafting runtime with task-slot and storage accounting for workers held in a
 * solving state. aud$acquireTask creates a worker on a free partition number and flags it solving,
 * and aud$validTask checks that it is still current. aud$releaseTask clears the flag and lets the
 * runtime drop the worker, while aud$freeTasks and aud$freeStorage report what remains. All of
 * these read the shared retainedWorkers and pendingWorkerLogic maps, and cancelling all jobs also
 * cancels every solving worker.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.CpuReservations;
import com.brirotro.brirotro.TrinityReservationAccess;
import com.brirotro.brirotro.TrinitySolvingCpu;
import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreCraftingRuntime;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreVirtualCpu;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
        value = TrinityDataCoreCraftingRuntime.class,
        remap = false)
public abstract class TrinityRuntimeReservationMixin implements TrinityReservationAccess {
    @Shadow
    @Final
    private TrinityDataCoreBlockEntity host;

    @Shadow
    @Final
    private Int2ObjectAVLTreeMap<TrinityDataCoreVirtualCpu> retainedWorkers;

    @Shadow
    @Final
    private Int2ObjectAVLTreeMap<CompoundTag> pendingWorkerLogic;

    @Shadow
    private TrinityDataCoreCpuProfile profile;

    @Shadow
    private boolean mainStructureFormed;

    @Shadow
    private boolean paused;

    @Shadow
    protected abstract void releaseReleasableWorkers();

    @Shadow
    protected abstract int findAvailableWorkerNumber();

    @Shadow
    protected abstract void advanceAvailableWorkerNumber();

    @Shadow
    protected abstract void rebuildPublishedCpus();

    @Shadow
    protected abstract void removeWorkerIfReleasable(int number, TrinityDataCoreVirtualCpu cpu);

    @Shadow
    protected abstract boolean isCurrentCpu(TrinityDataCoreVirtualCpu cpu);

    @Shadow
    protected abstract int occupiedWorkerCount();

    /**
     * Subtracts the job bytes of non-solving workers from the core's physical capacity.
     */
    @Override
    public long aud$freeStorage() {
        long occupied = 0;

        ObjectBidirectionalIterator<Int2ObjectMap.Entry<TrinityDataCoreVirtualCpu>> entries =
                retainedWorkers.int2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            Int2ObjectMap.Entry<TrinityDataCoreVirtualCpu> entry = entries.next();
            TrinityDataCoreVirtualCpu cpu = entry.getValue();
            // Solving workers reject jobs, so they are not counted toward occupied storage.
            if (((TrinitySolvingCpu) (Object) cpu).aud$isSolving()) {
                continue;
            }

            // A worker counts as live when it still has pending logic to restore or reports busy,
            // and this flag is passed on to CpuReservations.
            boolean live = this.pendingWorkerLogic.containsKey(entry.getIntKey()) || cpu.isBusy();
            // The workers share the core's storage, so their jobs add up, saturating at
            // Long.MAX_VALUE.
            long bytes = CpuReservations.knownExternalJobBytes(cpu, live);
            // For example, occupied Long.MAX_VALUE - 10 plus 20 bytes gives Long.MAX_VALUE instead
            // of wrapping negative.
            occupied = Long.MAX_VALUE - occupied < bytes ? Long.MAX_VALUE : occupied + bytes;
        }

        long physical = this.profile.storageCapacity().toAe2Long();
        // Clamped at zero: physical 1000 with 1500 occupied yields 1000 - 1000 = 0.
        return Math.max(0L, physical - Math.min(physical, occupied));
    }

    // Persist the unreduced capacity instead of the reservation-adjusted one.
    @Redirect(
            method = "writeToTag",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lcom/fish_dan_/data_energistics/common/crafting/trinity/execution/cpu/" +
                                    "TrinityDataCoreVirtualCpu;storageCapacity()Lcom/fish_dan_/data_energistics/common/" +
                                    "crafting/trinity/capacity/TrinityCpuStorageCapacity;"))
    private TrinityCpuStorageCapacity aud$savePhysicalStorage(TrinityDataCoreVirtualCpu cpu) {
        return CpuReservations.raw(cpu::storageCapacity);
    }

    /**
     * Counts partitions not occupied by workers, then adds back each solving worker whose number
     * is within the partition range and has no pending logic. The result therefore includes slots
     * already held as solving tasks.
     */
    @Override
    public int aud$freeTasks() {
        // A paused, unformed or inactive core offers no tasks.
        if (this.paused || !this.mainStructureFormed || !this.profile.active()) {
            return 0;
        }

        int free = this.profile.partitionCount() - this.occupiedWorkerCount();
        ObjectBidirectionalIterator<Int2ObjectMap.Entry<TrinityDataCoreVirtualCpu>> entries =
                retainedWorkers.int2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            Int2ObjectMap.Entry<TrinityDataCoreVirtualCpu> entry = entries.next();
            if (entry.getIntKey() <= this.profile.partitionCount() &&
                    ((TrinitySolvingCpu) (Object) entry.getValue()).aud$isSolving() &&
                    !this.pendingWorkerLogic.containsKey(entry.getIntKey())) {
                free++;
            }
        }
        // Never negative, even when more workers are occupied than partitions exist.
        return Math.max(0, free);
    }

    /**
     * Returns the new worker as the task handle, or null when the core cannot run or no worker
     * number is free.
     */
    @Override
    public Object aud$acquireTask() {
        if (this.paused || !this.mainStructureFormed || !this.profile.active()) {
            return null;
        }

        // Releasing idle workers first can free a number for findAvailableWorkerNumber.
        this.releaseReleasableWorkers();
        int number = this.findAvailableWorkerNumber();
        if (number < 1) {
            return null;
        }

        TrinityDataCoreVirtualCpu cpu = TrinityVirtualCpuFactory.aud$create(
                this.host,
                (TrinityDataCoreCraftingRuntime) (Object) this,
                this.profile.partition(number));
        ((TrinitySolvingCpu) (Object) cpu).aud$setSolving(true);
        this.retainedWorkers.put(number, cpu);
        this.advanceAvailableWorkerNumber();
        this.rebuildPublishedCpus();
        return cpu;
    }

    /**
     * A task stays valid only while the core is not paused, the cpu is still solving and current,
     * and its number has no pending logic.
     */
    @Override
    public boolean aud$validTask(Object task) {
        return !this.paused &&
                task instanceof TrinityDataCoreVirtualCpu cpu &&
                ((TrinitySolvingCpu) task).aud$isSolving() &&
                this.isCurrentCpu(cpu) &&
                !this.pendingWorkerLogic.containsKey(cpu.number());
    }

    /**
     * Ignores anything but the exact stored, solving worker for its number, so a stale or repeated
     * release does nothing.
     */
    @Override
    public void aud$releaseTask(Object task) {
        if (!(task instanceof TrinityDataCoreVirtualCpu cpu) ||
                this.retainedWorkers.get(cpu.number()) != cpu ||
                !((TrinitySolvingCpu) task).aud$isSolving()) {
            return;
        }

        ((TrinitySolvingCpu) task).aud$setSolving(false);
        // The flag is cleared first because isReleasable returns false while solving, which would
        // keep the worker from being removed.
        this.removeWorkerIfReleasable(cpu.number(), cpu);
        this.rebuildPublishedCpus();
    }

    @Inject(method = "cancelAllJobs", at = @At("HEAD"))
    private void aud$cancelSolving(CallbackInfo ci) {
        // Iterates over a copy so the loop is unaffected if cancelling a task changes
        // retainedWorkers.
        for (TrinityDataCoreVirtualCpu cpu : List.copyOf(this.retainedWorkers.values())) {
            if (((TrinitySolvingCpu) (Object) cpu).aud$isSolving()) {
                CpuReservations.cancelTask(cpu);
            }
        }
    }
}
