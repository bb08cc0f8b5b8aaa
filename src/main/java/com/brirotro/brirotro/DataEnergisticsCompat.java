package com.brirotro.brirotro;

import appeng.api.networking.IGrid;

import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;

import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Bridge for Data Energistics's Trinity Data Core.
 *
 * <p>The caller must check {@code ModList} before invoking this class, so the
 * Trinity APIs are never linked when DE is absent.
 */
final class DataEnergisticsCompat {
    private DataEnergisticsCompat() {
    }

    /** Returns the Trinity Data Core's actual CPU facade, or {@code null}. */
    static CpuAccess of(BlockEntity blockEntity, boolean withDetails) {
        if (!(blockEntity instanceof TrinityDataCoreBlockEntity core)) return null;
        // The core counts as formed only when both the structure and its CPU part are formed.
        boolean formed = core.isStructureFormed() && core.isCpuStructureFormed();
        // No route is looked up for an unformed or removed core. The resulting null grid makes the
        // facade inactive.
        var route = formed && !core.isRemoved()
                ? core.craftingExecutionRoute() : null;
        IGrid grid = route == null ? null : route.serviceGrid();
        long storage = core.getCpuStorageBytes();
        long parallel = core.getCpuCoProcessors();
        String details = withDetails
                ? "DataEnergistics Trinity storage=" + storage
                + "B parallel=" + parallel + " tasks=" + core.getCpuPartitionCount()
                : "";
        // Active means a service grid was found. Destroyed means the core is removed or unformed.
        return new CpuAccess(core, storage, parallel, formed, grid != null,
                core.isRemoved() || !formed, details, grid);
    }


    /**
     * Gives a Trinity data core its reservation backend; null when the runtime does not support
     * reservations.
     */
    static CpuReservationBackend reservations(CpuAccess cpu) {
        if (!(cpu.cluster instanceof TrinityDataCoreBlockEntity core)) return null;
        // Reservations need a runtime that implements TrinityReservationAccess; any other runtime
        // yields null.
        if (!(core.getCraftingRuntime() instanceof TrinityReservationAccess access)) return null;
        return new CpuReservationBackend() {
            @Override public Object key() { return core; }
            @Override public long freeStorage() { return access.aud$freeStorage(); }
            @Override public long parallel() { return core.getCpuCoProcessors(); }
            @Override public int freeTasks() { return access.aud$freeTasks(); }
            // Independent resources make ensure() fail when a held task turns invalid. Storage is
            // shared across tasks.
            @Override public boolean independentResources() { return true; }
            @Override public boolean independentStorage() { return false; }
            // The owner is not passed on; the runtime hands out its own handle.
            @Override public Object acquireTask(UUID owner) {
                return access.aud$acquireTask();
            }
            @Override public boolean taskValid(Object task) { return access.aud$validTask(task); }
            @Override public void releaseTask(Object task) { access.aud$releaseTask(task); }
            @Override public IGrid grid() { return cpu.grid; }
        };
    }
}
