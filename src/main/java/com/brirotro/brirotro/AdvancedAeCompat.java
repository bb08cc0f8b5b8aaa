/*
 * Adapts an AdvancedAE quantum computer block entity into the CpuAccess snapshot and
 * CpuReservationBackend used elsewhere in this package. `of` rejects anything that is not an
 * AdvCraftingBlockEntity with a unit block. It adds each active job's storage to the cluster's
 * free storage and records the co-processor count and the formed, active and destroyed flags.
 * `reservations` wraps the cluster held by a CpuAccess into a backend keyed on that cluster.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;

final class AdvancedAeCompat {
    private AdvancedAeCompat() {}

    static CpuAccess of(BlockEntity blockEntity, boolean withDetails) {
        if (!(blockEntity instanceof AdvCraftingBlockEntity block))
            return null;
        // A quantum computer without a unit block is not usable yet.
        if (block.getUnitBlock() == null)
            return null;
        var cluster = block.getCluster();
        // A missing cluster yields zero storage and zero threads, and the block is reported as
        // destroyed, not formed and not active.
        long storage = cluster == null ? 0 : cluster.getAvailableStorage();
        if (cluster != null) {
            // Add the storage reported by each of the cluster's active jobs.
            for (var job : cluster.getActiveCPUs())
                storage = CpuReservationLedger.add(storage, job.getAvailableStorage());
        }
        long parallel = cluster == null ? 0 : cluster.getCoProcessors();
        var formed = cluster != null && block.isFormed();
        var active = cluster != null && cluster.isActive();
        // Destroyed covers a null cluster, a destroyed cluster or an unformed block, so whenever
        // formed is false, destroyed is true.
        var destroyed = cluster == null || cluster.isDestroyed() || !block.isFormed();
        String detail = withDetails
                ? "AdvancedAE quantum computer storage=" + storage + "B threads=" + parallel
                : "";
        // The grid is captured only for an active cluster, so grid() on a backend built from an
        // inactive access returns null.
        return new CpuAccess(cluster, storage, parallel, formed, active, destroyed, detail,
                active ? cluster.getGrid() : null);
    }

    static CpuReservationBackend reservations(CpuAccess external) {
        // Returns null when the access holds something other than an AdvancedAE cluster.
        if (!(external.cluster instanceof AdvCraftingCPUCluster cluster))
            return null;
        return new CpuReservationBackend() {
            @Override
            public Object key() {
                return cluster;
            }

            @Override
            public long freeStorage() {
                return cluster.getAvailableStorage();
            }

            @Override
            public long parallel() {
                return cluster.getCoProcessors();
            }

            @Override
            public int freeTasks() {
                // Integer.MAX_VALUE stands for no task limit on this CPU.
                return Integer.MAX_VALUE;
            }

            @Override
            public IGrid grid() {
                return external.grid;
            }
        };
    }
}
