/*
 * Adapts an ae2lt Tianshu supercomputer into CpuAccess and a reservation backend. `of` finds the
 * controller, either directly or through a port's stored controller position, and reads its core
 * profile for storage and co-processors. A core whose storage exceeds 10^18 bytes is treated as
 * having Long.MAX_VALUE parallelism. The static predicates accept a controller, a time-wheel pool
 * hosted by a controller, or a time-wheel CPU whose host qualifies, recursing through hosts.
 * Reservations are keyed on the controller's time-wheel pool. For pools with infinite storage,
 * free storage is recomputed from total storage minus known active job bytes.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;

import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.ae2lt.blockentity.TianshuSupercomputerPortBlockEntity;
import com.moakiee.ae2lt.crafting.big.BigCraftingMenus;
import com.moakiee.ae2lt.crafting.big.BigCraftingService;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCPU;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPool;
import com.moakiee.ae2lt.logic.tianshu.CpuInternalCoreProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

final class Ae2LightningCompat {
    private Ae2LightningCompat() {}

    static CpuAccess of(BlockEntity blockEntity, boolean withDetails) {
        var cpu = resolveController(blockEntity);
        if (cpu == null)
            return null;
        var profile = cpu.getCoreProfile();
        // A null profile gives zero storage and zero threads, and isMaximumCore returns false for
        // it.
        long storage = profile == null ? 0 : profile.storageBytes();
        int numericParallel = profile == null ? 0 : profile.coProcessors();
        // A maximum core is treated as having unlimited parallelism.
        boolean unlimitedParallel = isMaximumCore(profile);
        // Example: a profile with 2_000_000_000_000_000_000 storage bytes and 8 co-processors gets
        // parallel Long.MAX_VALUE, and its detail string shows threads=INFINITE(8).
        long parallel = unlimitedParallel ? Long.MAX_VALUE : numericParallel;
        var formed = cpu.isFormed();
        var active = formed && cpu.isCpuActive();
        // Destroyed is just the negation of formed, so a formed but inactive controller is not
        // reported as destroyed.
        var destroyed = !formed;
        String detail = withDetails
                ? "ae2lt Tianshu supercomputer storage=" + storage + "B threads="
                        + (unlimitedParallel ? "INFINITE(" + numericParallel + ")" : numericParallel)
                        + " (dispatchesPerTick=" + (profile == null ? 0 : profile.parallelism())
                        + ", mainCore=" + (profile == null ? "?" : profile.mainCore())
                        + ", members=" + cpu.memberCount() + ")"
                : "";
        return new CpuAccess(cpu, storage, parallel, formed, active, destroyed, detail,
                active ? cpu.getGrid() : null);
    }

    static boolean isMaximumCore(CpuInternalCoreProfile profile) {
        return profile != null && isMaximumStorage(profile.storageBytes());
    }

    /**
     * The comparison is strict, so a profile of exactly 10^18 bytes is not a maximum core.
     */
    static boolean isMaximumStorage(long storageBytes) {
        // Storage above this threshold marks a maximum core.
        return storageBytes > 1_000_000_000_000_000_000L;
    }

    static boolean hasInfiniteParallel(Object external) {
        if (!isLightningCpu(external))
            return false;
        // Once isLightningCpu has passed, these branches only check the core; a
        // TimeWheelCraftingCPU recurses into its host, which may be a pool or a controller.
        if (external instanceof TianshuSupercomputerControllerBlockEntity cpu)
            return isMaximumCore(cpu.getCoreProfile());
        // A pool qualifies only when its host is a controller whose core is at maximum storage.
        if (external instanceof TimeWheelCraftingCpuPool pool) {
            return pool.getHost() instanceof TianshuSupercomputerControllerBlockEntity cpu
                    && isMaximumCore(cpu.getCoreProfile());
        }
        if (external instanceof TimeWheelCraftingCPU cpu)
            return hasInfiniteParallel(cpu.getHost());
        return false;
    }

    static boolean isLightningCpu(Object external) {
        if (external instanceof TianshuSupercomputerControllerBlockEntity)
            return true;
        if (external instanceof TimeWheelCraftingCpuPool pool)
            return pool.getHost() instanceof TianshuSupercomputerControllerBlockEntity;
        if (external instanceof TimeWheelCraftingCPU cpu)
            return isLightningCpu(cpu.getHost());
        return false;
    }

    private static TianshuSupercomputerControllerBlockEntity resolveController(
            BlockEntity blockEntity) {
        // A port is followed to the block entity at its controller position; a null position, a
        // missing level or a non-controller there gives null.
        if (blockEntity instanceof TianshuSupercomputerControllerBlockEntity cpu)
            return cpu;
        if (blockEntity instanceof TianshuSupercomputerPortBlockEntity port) {
            BlockPos pos = port.getControllerPos();
            if (pos != null && blockEntity.getLevel() != null
                    && blockEntity.getLevel()
                            .getBlockEntity(pos) instanceof TianshuSupercomputerControllerBlockEntity cpu)
                return cpu;
        }
        return null;
    }

    /** The time-wheel pool that reservations for this CPU are keyed on. */
    static Object reservationKey(Object external) {
        // A controller maps to its pool and a CPU recurses into its host; a pool passed directly,
        // or any other object, yields null.
        if (external instanceof TianshuSupercomputerControllerBlockEntity cpu)
            return cpu.getTimeWheelCraftingCpuPool();
        if (external instanceof TimeWheelCraftingCPU cpu)
            return reservationKey(cpu.getHost());
        return null;
    }

    /** Whether the controller's big crafting service is busy. */
    static boolean bigOrderActive(CpuAccess cpu) {
        if (!(cpu.cluster instanceof TianshuSupercomputerControllerBlockEntity controller))
            return false;
        BigCraftingService service = controller.bigCrafting();
        return service != null && service.busy();
    }

    static CpuReservationBackend reservations(CpuAccess cpu) {
        // No backend is built when the access holds no controller or the controller has no
        // time-wheel pool yet.
        if (!(cpu.cluster instanceof TianshuSupercomputerControllerBlockEntity controller))
            return null;
        var pool = controller.getTimeWheelCraftingCpuPool();
        if (pool == null)
            return null;
        return new CpuReservationBackend() {
            @Override
            public Object key() { return pool; }

            @Override
            public long freeStorage() {
                // Delegates to accountInfiniteStorage so that infinite-storage pools and busy
                // big-crafting pools are reported consistently.
                return accountInfiniteStorage(pool, pool.getAvailableStorage());
            }

            @Override
            public long parallel() {
                // Unlimited only when the pool's host is a Tianshu controller with a maximum core.
                return hasInfiniteParallel(pool) ? Long.MAX_VALUE : pool.getCoProcessors();
            }

            @Override
            public int freeTasks() { return Integer.MAX_VALUE; }

            @Override
            public IGrid grid() { return cpu.grid; }

            @Override
            public boolean taskValid(Object task) {
                // The task argument is not inspected; all tasks stay valid while the controller
                // still returns the same pool instance captured when this backend was built.
                return controller.getTimeWheelCraftingCpuPool() == pool;
            }
        };
    }

    /**
     * Free storage of a pool; for a pool with infinite storage it is recomputed from the
     * total storage minus the bytes of its active jobs.
     */
    static long accountInfiniteStorage(Object cpu, long reportedFreeStorage) {
        // Objects that are not time-wheel pools keep their reported free storage unchanged.
        if (!(cpu instanceof TimeWheelCraftingCpuPool pool))
            return reportedFreeStorage;
        var staged = BigCraftingMenus.service(pool);
        // While a big-crafting service staged for this pool is busy, the pool reports no free
        // storage at all.
        if (staged != null && staged.busy())
            return 0;
        if (!pool.hasInfiniteStorage())
            return reportedFreeStorage;
        // Example: total storage 1000 with active jobs of 300 and 200 known bytes gives 1000 − 500
        // = 500 free, summed and subtracted through CpuReservationLedger.
        long active = 0;
        for (var job : pool.getActiveCpus())
            active = CpuReservationLedger.add(active, CpuReservations.knownExternalJobBytes(job,
                    job.hasPersistentState()));
        return CpuReservationLedger.subtract(pool.getTotalStorage(), active);
    }
}
