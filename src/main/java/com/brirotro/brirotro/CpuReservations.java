/*
 * Lets a player's bound terminal reserve storage, parallel capacity and optionally one task slot
 * on a crafting CPU, and makes other code see that CPU's capacity reduced by those reservations.
 * ensure picks a CpuReservationBackend for the CPU, books the amounts in a per-pool
 * CpuReservationLedger kept in POOLS, and records one Lease per player in LEASES. release and idle
 * undo all or part of a lease, and TASKS maps each task handle back to its owner. The public
 * remaining and adjusted methods subtract ledger totals from what a CPU reports, except inside
 * raw, which the class uses to read unreduced figures. Leased tasks appear in CPU lists as
 * SolvingTask entries cached in VISIBLE_TASKS, and the maps are cleared when the server stops.
 */
package com.brirotro.brirotro;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Subscribed to the game event bus so the logout and server-stop handlers at the end run without
 * manual registration.
 */
@EventBusSubscriber(modid = "brirotro")
public final class CpuReservations {
    /**
     * One ledger per pool key, compared by identity; several CPUs can share one pool when their
     * backend or key() returns the same owner object, and an entry is removed as soon as its
     * ledger is empty.
     */
    private static final Map<Object, CpuReservationLedger> POOLS = new IdentityHashMap<>();
    /**
     * At most one lease per player UUID, holding what ensure needs to judge reuse and what release
     * must undo.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    /**
     * Maps each acquired task handle, by identity, to its owner's UUID; for the native backend the
     * handle is the cluster itself, which is why reservedTask and cancelTask can look a CPU up
     * here directly.
     */
    private static final Map<Object, UUID> TASKS = new IdentityHashMap<>();
    /**
     * Caches one SolvingTask per player so tasksFor hands out the same object on each call;
     * release and idle drop the entry.
     */
    private static final Map<UUID, SolvingTask> VISIBLE_TASKS = new HashMap<>();
    /**
     * Bytes of the job last recorded for a CPU, with weak keys so an unloaded CPU's entry can
     * disappear.
     */
    private static final Map<Object, Long> JOB_BYTES = new WeakHashMap<>();
    /**
     * Nesting depth of raw calls on this thread; while it is nonzero the adjusting methods return
     * their input unchanged.
     */
    private static final ThreadLocal<Integer> RAW_DEPTH = ThreadLocal.withInitial(() -> 0);

    private CpuReservations() {
    }

    /**
     * Runs read with reservation adjustments switched off, so any adjusting method reached from
     * inside read returns its input as is and the ledger is not subtracted from a figure the
     * ledger itself is checked against. The previous depth is restored rather than reset to zero,
     * so nested raw calls stay suppressed until the outermost one ends.
     */
    public static <T> T raw(Supplier<T> read) {
        int depth = RAW_DEPTH.get();
        RAW_DEPTH.set(depth + 1);
        try {
            return read.get();
        } finally {
            RAW_DEPTH.set(depth);
        }
    }

    /**
     * Creates or refreshes the player's lease and returns whether the terminal may keep using the
     * CPU. Each false path releases the lease first, so a failed call leaves no claim behind; the
     * big-order path also releases but returns true. Once a reused lease holds a task, it keeps it
     * even when task is false.
     */
    static boolean ensure(ServerPlayer player, ItemStack terminal, CpuAccess cpu, boolean task) {
        // A reservation failure already flagged for this player this tick ends the lease at once.
        if (player.isRemoved() || DefenseShield.cpuReservationFailedThisTick(player)) {
            release(player);
            return false;
        }
        var binding = terminal.isEmpty()
                ? null
                : terminal.get(BriroTro.BINDING.get());
        // The terminal needs a binding that is still active for this player, and the CPU must be
        // active, formed and not destroyed.
        if (binding == null || cpu == null || !cpu.active || !cpu.formed
                || cpu.destroyed || !TerminalBindingState.isActive(player, binding)) {
            release(player);
            return false;
        }
        // While the ae2lt mod reports a big order on this CPU, the reservation is dropped but
        // access is still granted.
        if (ModList.get().isLoaded("ae2lt") && Ae2LightningCompat.bigOrderActive(cpu)) {
            release(player);
            return true;
        }
        // No backend means this CPU type supports no reservations.
        var backend = backend(cpu);
        if (backend == null) {
            release(player);
            return false;
        }

        Lease old = LEASES.get(player.getUUID());
        // For backends with independent resources, an invalidated task handle ends the lease
        // outright instead of falling through to a fresh reservation.
        if (old != null && old.task != null && old.backend.independentResources()
                && !old.backend.taskValid(old.task)) {
            release(player);
            return false;
        }
        // An old lease is kept only for the same player, terminal, binding and backend, and while
        // its task is still valid.
        var reusable = (old != null
                && old.player == player
                && old.terminal == terminal
                && old.binding.equals(binding)
                && old.backend.key() == backend.key()
                && (old.task == null || old.backend.taskValid(old.task)));
        // A lease that can't be reused is released in full, so its claim and task aren't counted
        // against the new one.
        if (!reusable) {
            release(player);
            old = null;
        }
        task = task || (old != null && old.task != null);
        // Storage and parallel are each the terminal's limit applied to the CPU figure plus a
        // bonus, summed with CpuReservationLedger.add.
        var limits = TerminalLimits.of(terminal);
        long storage = CpuReservationLedger.add(
                limits.effectiveStorageWithBonus(cpu.storageBytes),
                DefenseShield.omniStorageBonus(player, limits, cpu));
        long parallel = CpuReservationLedger.add(
                limits.effectiveParallelWithBonus(cpu.threads),
                DefenseShield.omniParallelBonus(player, limits, cpu));
        // Gets or creates the pool's ledger; every failure path below removes it again if it ends
        // up empty.
        var ledger = POOLS.computeIfAbsent(backend.key(), ignored -> new CpuReservationLedger());
        // Read through raw so these are the backend's own figures, not ones already reduced by
        // this same ledger.
        long freeStorage = raw(backend::freeStorage);
        long totalParallel = raw(backend::parallel);
        int freeTasks = raw(backend::freeTasks);
        // A terminal without its own task still needs a task slot beyond all task claims in the
        // pool: with freeTasks 1 and one task already claimed, 1 <= 1 rejects it.
        if (!task && freeTasks <= ledger.tasks()) {
            release(player);
            if (ledger.isEmpty()) POOLS.remove(backend.key());
            return false;
        }
        // The ledger decides whether this player's claim fits the backend's free figures; the two
        // flags pass on whether the backend's storage and resources are independent.
        if (!ledger.reserve(player.getUUID(), storage, parallel, task, freeStorage, totalParallel, freeTasks,
                backend.independentStorage(), backend.independentResources())) {
            release(player);
            if (ledger.isEmpty()) POOLS.remove(backend.key());
            return false;
        }
        // A reused lease keeps its existing task handle.
        Object handle = old == null ? null : old.task;
        // A handle is acquired only when a task is wanted and none is held; if the backend has
        // none to give, the ledger claim just made is undone before returning false.
        if (task && handle == null) {
            handle = backend.acquireTask(player.getUUID());
            if (handle == null) {
                ledger.release(player.getUUID());
                release(player);
                if (ledger.isEmpty()) POOLS.remove(backend.key());
                return false;
            }
            TASKS.put(handle, player.getUUID());
        } else if (!task && handle != null) {
            TASKS.remove(handle);
            backend.releaseTask(handle);
            handle = null;
        }
        // The lease is replaced every time so it always refers to the current stack, binding and
        // backend.
        LEASES.put(player.getUUID(), new Lease(player, terminal, binding, backend, handle));
        return true;
    }

    /**
     * Undoes everything a lease holds: the ledger claim, the task handle and its TASKS entry, the
     * cached SolvingTask, and the pool once it is empty. With no lease it returns at once, so
     * repeated calls do nothing more.
     */
    static void release(ServerPlayer player) {
        var lease = LEASES.remove(player.getUUID());
        if (lease == null) return;
        var ledger = POOLS.get(lease.backend.key());
        if (ledger != null) ledger.release(player.getUUID());
        if (lease.task != null) {
            TASKS.remove(lease.task);
            lease.backend.releaseTask(lease.task);
        }
        VISIBLE_TASKS.remove(player.getUUID());
        if (ledger != null && ledger.isEmpty()) POOLS.remove(lease.backend.key());
    }

    /**
     * Releases every terminal lease whose pool is this AE2-LT host's reservation key.
     */
    public static void releaseForLightningBigOrder(Object host) {
        if (!ModList.get().isLoaded("ae2lt")) return;
        var key = Ae2LightningCompat.reservationKey(host);
        if (key == null) return;
        // Players are collected first because release removes from LEASES, which can't happen
        // while iterating its values.
        Set<ServerPlayer> released = new LinkedHashSet<>();
        for (var lease : LEASES.values()) {
            // Pool keys are compared by identity, as in POOLS.
            if (lease.backend.key() == key) released.add(lease.player);
        }
        for (var player : released) release(player);
    }

    /**
     * Gives up the player's task handle but keeps the lease, re-reserving the same storage and
     * parallel as a non-task claim; if that no longer fits the backend's current free figures, the
     * whole lease is released instead.
     */
    static void idle(ServerPlayer player) {
        var old = LEASES.get(player.getUUID());
        if (old == null || old.task == null) return;
        TASKS.remove(old.task);
        VISIBLE_TASKS.remove(player.getUUID());
        old.backend.releaseTask(old.task);
        var ledger = POOLS.get(old.backend.key());
        var claim = ledger.get(player.getUUID());
        if (claim != null && !ledger.reserve(player.getUUID(), claim.storage(), claim.parallel(),
                false,
                raw(old.backend::freeStorage),
                raw(old.backend::parallel),
                raw(old.backend::freeTasks),
                old.backend.independentStorage(),
                old.backend.independentResources())) {
            release(player);
            return;
        }
        // Rebuilt with a null task so later ensure calls acquire one only when asked.
        LEASES.put(player.getUUID(), new Lease(
                old.player, old.terminal, old.binding, old.backend, null));
    }

    /**
     * Tries the sources in a fixed order: the data_energistics core first, then a native AE2
     * cluster, then the other loaded mods; the first non-null backend wins, and null means no
     * reservations. Each compat class is touched only after its ModList check.
     */
    private static CpuReservationBackend backend(CpuAccess cpu) {
        if (ModList.get().isLoaded("data_energistics")) {
            var trinity = DataEnergisticsCompat.reservations(cpu);
            if (trinity != null) return trinity;
        }
        if (cpu.cluster instanceof CraftingCPUCluster cluster) {
            // The native cluster is its own pool key and task handle, offers one task only while
            // it runs no job, and counts storage taken by a running job through knownJobBytes.
            return new CpuReservationBackend() {
                @Override public Object key() { return cluster; }
                @Override public long freeStorage() {
                    // Storage left after the running job's recorded bytes, computed with
                    // CpuReservationLedger.subtract.
                    return CpuReservationLedger.subtract(cpu.storageBytes, knownJobBytes(cluster));
                }
                @Override public long parallel() { return cpu.threads; }
                @Override public int freeTasks() { return cluster.craftingLogic.hasJob() ? 0 : 1; }
                @Override public Object acquireTask(UUID owner) {
                    return cluster.craftingLogic.hasJob() ? null : cluster;
                }
                @Override public boolean taskValid(Object task) {
                    // A handle stays valid only while the cluster exists and has no job of its
                    // own.
                    return !cluster.isDestroyed() && !cluster.craftingLogic.hasJob();
                }
                @Override public IGrid grid() { return cpu.grid; }
            };
        }
        if (ModList.get().isLoaded("advanced_ae")) {
            var b = AdvancedAeCompat.reservations(cpu);
            if (b != null) return b;
        }
        if (ModList.get().isLoaded("neoecoae")) {
            var b = NeoEcoAeCompat.reservations(cpu);
            if (b != null) return b;
        }
        if (ModList.get().isLoaded("ae2lt")) {
            var b = Ae2LightningCompat.reservations(cpu);
            if (b != null) return b;
        }
        return ModList.get().isLoaded("molecularmanipulator")
                ? OmniSequenceCompat.reservations(cpu)
                : null;
    }

    /**
     * Maps a CPU object to the key its pool is booked under, so a cluster that belongs to a larger
     * pooled owner reads the shared ledger; with no such owner the CPU is its own key.
     */
    private static Object key(Object cpu) {
        if (ModList.get().isLoaded("neoecoae")) {
            var pooled = NeoEcoAeCompat.reservationKey(cpu);
            if (pooled != null) return pooled;
        }
        if (ModList.get().isLoaded("ae2lt")) {
            var pooled = Ae2LightningCompat.reservationKey(cpu);
            if (pooled != null) return pooled;
        }
        if (ModList.get().isLoaded("molecularmanipulator")
                && cpu instanceof CraftingCPUCluster nativeCpu) {
            var owner = OmniSequenceCompat.reservationKey(nativeCpu);
            if (owner != null) return owner;
        }
        return cpu;
    }

    /**
     * A Trinity core is its own pool key; returns its storage left after the terminals'
     * reservations.
     */
    public static long trinityRemainingStorage(Object core, long available) {
        // Inside raw the core's figure passes through unreduced.
        if (RAW_DEPTH.get() != 0) return available;
        var ledger = POOLS.get(core);
        return ledger == null ? available : CpuReservationLedger.subtract(available, ledger.storage());
    }

    /**
     * Storage the CPU can still offer others after the terminals' claims in its pool; with no
     * ledger the input is returned unchanged. Compat hooks adjust available first, and a
     * molecularmanipulator owner's free storage replaces it outright.
     */
    public static long remainingStorage(Object cpu, long available) {
        if (RAW_DEPTH.get() != 0) return available;
        var ledger = POOLS.get(key(cpu));
        if (ledger == null) return available;
        if (ModList.get().isLoaded("neoecoae")) available = NeoEcoAeCompat.accountBigOrders(cpu, available);
        if (ModList.get().isLoaded("ae2lt")) available = Ae2LightningCompat.accountInfiniteStorage(cpu, available);
        if (ModList.get().isLoaded("molecularmanipulator")
                && cpu instanceof CraftingCPUCluster nativeCpu) {
            var owner = OmniSequenceCompat.reservationKey(nativeCpu);
            if (owner != null) available = OmniSequenceCompat.freeStorage(owner);
        }
        return CpuReservationLedger.subtract(available, ledger.storage());
    }
    /**
     * Lightning CPUs are returned unreduced, before any ledger lookup.
     */
    public static int remainingParallel(Object cpu, int available) {
        if (RAW_DEPTH.get() != 0) return available;
        if (ModList.get().isLoaded("ae2lt") && Ae2LightningCompat.isLightningCpu(cpu)) {
            return available;
        }
        var ledger = POOLS.get(key(cpu));
        if (ledger == null) return available;
        // An OMNI cluster's parallel counts as unlimited: only the terminals' reserved parallel is
        // taken off, and the result is clamped to int.
        long total = available;
        if (ModList.get().isLoaded("molecularmanipulator")
                && cpu instanceof CraftingCPUCluster nativeCpu
                && OmniSequenceCompat.reservationKey(nativeCpu) != null)
            total = Long.MAX_VALUE;
        return (int) Math.min(Integer.MAX_VALUE, CpuReservationLedger.subtract(total, ledger.parallel()));
    }
    /**
     * True only outside raw and only for an object that is itself a leased task handle, such as a
     * native cluster.
     */
    public static boolean reservedTask(Object cpu) {
        return RAW_DEPTH.get() == 0 && TASKS.containsKey(cpu);
    }

    /**
     * Unlike the remaining methods, this answer is not suppressed inside raw.
     */
    public static boolean hasReservations(Object cpu) {
        var ledger = POOLS.get(key(cpu));
        return ledger != null && !ledger.isEmpty();
    }

    /**
     * Returns null inside raw or when the pool holds no claims, leaving the caller to use the
     * CPU's own figure; otherwise takes the pool's claims off the raw storage reading.
     */
    public static Long adjustedNativeStorage(ICraftingCPU cpu) {
        return RAW_DEPTH.get() == 0 && hasReservations(cpu)
                ? remainingStorage(cpu, raw(cpu::getAvailableStorage))
                : null;
    }

    /**
     * Same as adjustedNativeStorage, for co-processors.
     */
    public static Integer adjustedNativeParallel(ICraftingCPU cpu) {
        return RAW_DEPTH.get() == 0 && hasReservations(cpu)
                ? remainingParallel(cpu, raw(cpu::getCoProcessors))
                : null;
    }

    /**
     * Like reservedTask, but it also answers inside raw.
     */
    static boolean claimedTask(Object cpu) {
        return TASKS.containsKey(cpu);
    }

    /**
     * An idle cluster clears its stale record and uses no storage; a busy one with no recorded
     * size counts as using Long.MAX_VALUE bytes until recordJob gives its size.
     */
    static long knownJobBytes(CraftingCPUCluster cpu) {
        if (!cpu.craftingLogic.hasJob()) {
            JOB_BYTES.remove(cpu);
            return 0;
        }
        return JOB_BYTES.getOrDefault(cpu, Long.MAX_VALUE);
    }

    /**
     * Same rule for CPUs whose busy state the caller passes in.
     */
    public static long knownExternalJobBytes(Object cpu, boolean occupied) {
        if (!occupied) {
            JOB_BYTES.remove(cpu);
            return 0;
        }
        return JOB_BYTES.getOrDefault(cpu, Long.MAX_VALUE);
    }

    /**
     * Negative sizes are stored as 0.
     */
    public static void recordJob(Object cpu, long bytes) {
        JOB_BYTES.put(cpu, Math.max(0, bytes));
    }

    /**
     * A plan fits only if its size is non-negative and at most the storage left after
     * reservations: 4096 bytes fits in 4096 remaining but not in 4095.
     */
    public static boolean allowStorage(Object cpu, long planBytes, long available) {
        return planBytes >= 0 && planBytes <= remainingStorage(cpu, available);
    }

    /**
     * A new job may start only while free tasks exceed the tasks terminals have claimed; with no
     * pool, reservations set no limit.
     */
    public static boolean allowEcoTask(Object cpu) {
        var ledger = POOLS.get(key(cpu));
        return ledger == null || NeoEcoAeCompat.freeTaskCount(cpu) > ledger.tasks();
    }

    public static boolean isSolvingTask(ICraftingCPU cpu) {
        return cpu instanceof SolvingTask;
    }

    /**
     * A SolvingTask belongs to a grid only while its lease holds a task and the backend's grid is
     * that same instance.
     */
    public static boolean isTaskOnGrid(ICraftingCPU cpu, IGrid grid) {
        if (cpu instanceof SolvingTask task) {
            var lease = task.lease();
            return lease != null && lease.task != null && lease.backend.grid() == grid;
        }
        return false;
    }

    /**
     * A native cluster held as a task handle is shown under the solving-task name.
     */
    public static Component taskName(Object cpu, Component original) {
        return reservedTask(cpu)
                ? Component.translatable("gui.brirotro.cpu_solving_task")
                : original;
    }

    /**
     * Null when the handle has no owner or the owner's lease is gone; otherwise the status of a
     * fresh SolvingTask for that owner.
     */
    public static CraftingJobStatus taskStatus(Object cpu) {
        var owner = TASKS.get(cpu);
        var lease = owner == null ? null : LEASES.get(owner);
        return lease == null ? null : new SolvingTask(owner).getJobStatus();
    }

    /**
     * Matches a lease keyed either by the cluster itself or by the pooled key compat reports for
     * it.
     */
    public static CraftingJobStatus ecoSolvingStatus(Object cluster) {
        return keyedStatus(cluster, NeoEcoAeCompat.reservationKey(cluster));
    }

    public static boolean ecoSolving(Object cluster) {
        return keyedLease(cluster, NeoEcoAeCompat.reservationKey(cluster)) != null;
    }
    /**
     * With null as the second key only a lease keyed by key itself matches, since keyedLease skips
     * null backend keys.
     */
    public static CraftingJobStatus pooledSolvingStatus(Object key) {
        return keyedStatus(key, null);
    }

    public static boolean pooledSolving(Object key) {
        return keyedLease(key, null) != null;
    }

    private static CraftingJobStatus keyedStatus(Object a, Object b) {
        var lease = keyedLease(a, b);
        return lease == null ? null : new SolvingTask(lease.player.getUUID()).getJobStatus();
    }

    /**
     * Returns the first task-holding lease whose pool key is identical to a or b; HashMap
     * iteration order decides which one when several match.
     */
    private static Lease keyedLease(Object a, Object b) {
        for (var lease : LEASES.values()) {
            if (lease.task == null) continue;
            var key = lease.backend.key();
            if (key != null && (key == a || key == b)) return lease;
        }
        return null;
    }

    /**
     * Doesn't release directly; it flags a reservation failure for the owner, which ensure checks
     * at its start and answers by releasing the lease.
     */
    public static void cancelTask(Object cpu) {
        var owner = TASKS.get(cpu);
        var lease = owner == null ? null : LEASES.get(owner);
        if (lease != null) DefenseShield.failCpuReservation(lease.player);
    }

    /**
     * Builds the virtual CPU rows for one grid in LEASES iteration order, reusing each player's
     * cached SolvingTask.
     */
    public static Set<ICraftingCPU> tasksFor(IGrid grid) {
        Set<ICraftingCPU> tasks = new LinkedHashSet<>();
        for (var lease : LEASES.values()) {
            if (lease.task == null || lease.backend.grid() != grid) continue;
            // A lease whose task handle is the native cluster gets no row of its own as a solving
            // task.
            if (lease.task instanceof CraftingCPUCluster) continue;
            tasks.add(VISIBLE_TASKS.computeIfAbsent(lease.player.getUUID(), SolvingTask::new));
        }
        return tasks;
    }

    /**
     * One player's reservation; task is the backend's handle, or null when no task slot is held.
     */
    private record Lease(
            ServerPlayer player, ItemStack terminal, CpuBinding binding,
            CpuReservationBackend backend, Object task) {
    }

    // The virtual solving task shown in the CPU list while a terminal holds the reservation.
    private record SolvingTask(UUID owner) implements ICraftingCPU {
        /**
         * Each accessor looks the lease up again, so a SolvingTask that outlives its lease reports
         * null or zero values.
         */
        private Lease lease() {
            return LEASES.get(owner);
        }

        public boolean isBusy() {
            return lease() != null && lease().task != null;
        }

        /**
         * Reports the player's pending bytes, at least 1, as both the item count and the total,
         * with the last two values 0.
         */
        @Override public CraftingJobStatus getJobStatus() {
            var lease = lease();
            if (lease == null) return null;
            return new CraftingJobStatus(
                    new GenericStack(AEItemKey.of(BriroTro.DEFENSE_TERMINAL.get()),
                            Math.max(1, DefenseShield.getPendingBytes(lease.player))),
                    Math.max(1, DefenseShield.getPendingBytes(lease.player)), 0L, 0L);
        }

        @Override public void cancelJob() {
            var lease = lease();
            if (lease != null) DefenseShield.failCpuReservation(lease.player);
        }

        /**
         * Storage and co-processors here are the player's own claim, not the CPU's capacity.
         */
        @Override public long getAvailableStorage() {
            var lease = lease();
            if (lease == null) return 0;
            var claim = POOLS.get(lease.backend.key()).get(owner);
            return claim == null ? 0 : claim.storage();
        }

        @Override public int getCoProcessors() {
            var lease = lease();
            if (lease == null) return 0;
            var claim = POOLS.get(lease.backend.key()).get(owner);
            return claim == null ? 0 : (int) Math.min(Integer.MAX_VALUE, claim.parallel());
        }

        public Component getName() {
            var lease = lease();
            return Component.translatable("gui.brirotro.cpu_solving_task")
                    .append(lease == null ? "" : " · " + lease.player.getGameProfile().getName());
        }

        public CpuSelectionMode getSelectionMode() {
            return CpuSelectionMode.PLAYER_ONLY;
        }
    }

    /**
     * Flags a failure and releases the lease so a departed player's claims don't stay in the pool.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DefenseShield.failCpuReservation(player);
            release(player);
        }
    }

    /**
     * Clears all static state so it doesn't carry into another server run in the same JVM;
     * RAW_DEPTH is reset only on the thread handling this event.
     */
    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        LEASES.clear();
        TASKS.clear();
        VISIBLE_TASKS.clear();
        POOLS.clear();
        JOB_BYTES.clear();
        RAW_DEPTH.remove();
    }
}
