/*
 * Runs timed strikes, one per target, against entities for each player, charging energy and CPU
 * bytes up front and landing the hit once those bytes are solved. A strike starts in start (a
 * target the player picks) or spread (a contagion hop); both go through upload, which checks the
 * bound terminal, CPU, range, memory and energy, then stores a Job and adds its bytes to the
 * player's pool. Bytes reported back go to consumeSolved, which finishes jobs and applies damage.
 * trimToPending drops bytes the pool no longer holds. syncMarkers copies the live target ids into
 * the player's HUD data after each change.
 */
package com.brirotro.brirotro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class RealityInterventionHandler {
    static final int BASE_LOCK_DISTANCE = 32;
    private static final int RANGE_UPGRADE_BONUS = 32;
    private static final int FE_PER_DAMAGE_POINT = 1_000;
    private static final int PARALLEL_PER_EXTRA_TARGET = 512;
    private static final int TRUE_DAMAGE_PARALLEL = 4_096;
    private static final int VOID_DAMAGE_PARALLEL = 8_192;
    private static final int KILL_PARALLEL = 16_384;
    private static final ResourceKey<DamageType> TRUE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("brirotro", "reality_intervention")
    );
    /**
     * Keyed by player UUID, then by target UUID. Insertion order is the order in which solved or
     * trimmed bytes are taken from jobs, so the oldest job is served first.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Job>> JOBS = new LinkedHashMap<>();
    /**
     * True only while applyIntervention is inside a damage or kill call on this thread. Code
     * reached from those calls can read it through isRealityDamage.
     */
    private static final ThreadLocal<Boolean> REALITY_DAMAGE = ThreadLocal.withInitial(() -> false);

    private RealityInterventionHandler() {
    }

    /**
     * Repeats the terminal, binding and CPU checks of upload without queuing anything. It returns
     * 0 when any check fails, and otherwise the lock distance.
     */
    static int readyRange(ServerPlayer player) {
        var terminal = DefenseShield.findBoundTerminal(player);
        if (terminal.isEmpty() || !TerminalLimits.hasRealityInterventionUpgrade(terminal)) return 0;
        CpuBinding binding = terminal.get(BriroTro.BINDING.get());
        if (binding == null) return 0;
        CpuAccess cpu = DefenseShield.liveCpu(player, binding);
        if (cpu == null || !CpuReservations.ensure(player, terminal, cpu, DefenseShield.getPendingBytes(player) > 0)) return 0;
        return lockDistance(terminal);
    }

    static int lockDistance(ItemStack terminal) {
        return lockDistance(TerminalLimits.hasInterferenceRangeUpgrade(terminal));
    }

    /**
     * For example, the result is 32 blocks without the range upgrade and 64 with it.
     */
    static int lockDistance(boolean hasRangeUpgrade) {
        return BASE_LOCK_DISTANCE + (hasRangeUpgrade ? RANGE_UPGRADE_BONUS : 0);
    }

    /**
     * Health sent by the client is rejected if it is NaN, infinite or not positive. A player
     * cannot target itself.
     */
    static void start(ServerPlayer player, UUID targetId, float clientHealth) {
        if (targetId == null || targetId.equals(player.getUUID()) || !Float.isFinite(clientHealth) || clientHealth <= 0.0F) return;
        var target = player.serverLevel().getEntity(targetId);
        if (target != null) upload(player, target, clientHealth, null, 0);
    }

    /**
     * Contagion hops use the target's current server-side health, and the non-null chain lets them
     * skip the range check in upload.
     */
    static boolean spread(ServerPlayer player, Entity target, InterferenceContagion.Chain chain, int generation) {
        return upload(player, target, RealityInterventionTargets.health(target), chain, generation);
    }

    /** Locks the target's health, takes the energy and queues the matching bytes on the CPU. */
    private static boolean upload(ServerPlayer player, Entity target, float clientHealth,
            InterferenceContagion.Chain chain, int generation) {
        if (!Float.isFinite(clientHealth) || clientHealth <= 0.0F) return false;
        var terminal = DefenseShield.findBoundTerminal(player);
        if (terminal.isEmpty() || !TerminalLimits.hasRealityInterventionUpgrade(terminal)) return false;
        CpuBinding binding = terminal.get(BriroTro.BINDING.get());
        if (binding == null) return false;
        CpuAccess cpu = DefenseShield.liveCpu(player, binding);
        if (cpu == null || !CpuReservations.ensure(player, terminal, cpu, DefenseShield.getPendingBytes(player) > 0)) return false;
        ServerLevel level = player.serverLevel();
        UUID targetId = target.getUUID();
        if (target.level() != level || !RealityInterventionTargets.valid(target)) return false;
        // Only direct locks are range-limited. Spreads within a chain may reach targets beyond the
        // lock distance.
        if (chain == null && !RealityInterventionTargets.inRange(target, player, lockDistance(terminal))) return false;
        LinkedHashMap<UUID, Job> jobs = JOBS.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
        TerminalLimits limits = TerminalLimits.of(terminal);
        int parallel = DefenseShield.usableParallel(player, limits, cpu);
        // Each target may have only one job per player. The number of jobs is capped by
        // maxTargets.
        if (jobs.containsKey(targetId) || jobs.size() >= maxTargets(parallel)) return false;
        // The client value can only lower the lock. For example, a client health of 50 on a target
        // with 20 max health locks 20.
        float lockedHealth = Math.min(RealityInterventionTargets.maxHealth(target), clientHealth);
        long incomingBytes = damageBytes(lockedHealth);
        int pending = DefenseShield.getPendingBytes(player);
        long availableMemory = CpuReservationLedger.add(limits.effectiveStorageWithBonus(cpu.storageBytes),
                DefenseShield.omniStorageBonus(player, limits, cpu));
        // The multiplication saturates at Long.MAX_VALUE so that large storage cannot overflow
        // into a negative capacity.
        long capacity = availableMemory > Long.MAX_VALUE / limits.baseBytesPerMemoryByte() ? Long.MAX_VALUE
                : availableMemory * limits.baseBytesPerMemoryByte();
        if (incomingBytes <= 0L) return false;
        // The bytes must fit in an int, the pool total must stay within an int, and the remaining
        // capacity must hold them. Only direct locks show the memory-full message.
        if (incomingBytes > Integer.MAX_VALUE || pending + incomingBytes > Integer.MAX_VALUE
                || incomingBytes > capacity - pending) {
            if (chain == null) {
                player.displayClientMessage(Component.translatable("message.brirotro.reality_intervention_memory_full")
                        .withStyle(ChatFormatting.YELLOW), false);
            }
            return false;
        }
        // The CPU is reserved as busy here, now that bytes are about to be queued.
        if (!CpuReservations.ensure(player, terminal, cpu, true)) return false;
        int cost = damageCost(lockedHealth);
        TerminalEnergy battery = new TerminalEnergy(terminal, DefenseShield.terminalHeat(player, terminal));
        if (!battery.spend(cost)) {
            // If the energy cannot be paid and nothing else is pending, the reservation made just
            // above is released.
            if (pending == 0) CpuReservations.idle(player);
            return false;
        }
        // The int cast cannot truncate, because incomingBytes was checked against
        // Integer.MAX_VALUE above. The damage mode is fixed now and does not follow later parallel
        // changes. A direct lock opens a new contagion chain.
        Job job = new Job(targetId, level.dimension(), lockedHealth, (int) incomingBytes,
                damageMode(parallel, limits.infiniteParallel()),
                chain == null ? InterferenceContagion.begin(terminal, targetId) : chain,
                generation);
        jobs.put(targetId, job);
        DefenseShield.addRealityInterventionToPool(player, terminal, limits, (int) incomingBytes);
        syncMarkers(player);
        return true;
    }

    enum DamageMode { NORMAL, TRUE, VOID, KILL, DIRECT_HEALTH }

    /**
     * The thresholds are strict: 4096 gives NORMAL, 4097 gives TRUE, 8193 gives VOID and 16385
     * gives KILL. The flag overrides every threshold.
     */
    static DamageMode damageMode(int usableParallel, boolean eightEcoCards) {
        if (eightEcoCards) return DamageMode.DIRECT_HEALTH;
        if (usableParallel > KILL_PARALLEL) return DamageMode.KILL;
        if (usableParallel > VOID_DAMAGE_PARALLEL) return DamageMode.VOID;
        return usableParallel > TRUE_DAMAGE_PARALLEL ? DamageMode.TRUE : DamageMode.NORMAL;
    }

    /**
     * One target is always allowed, plus one for each full 512 parallel. For example, 1500
     * parallel gives 1 + 2 = 3 targets. Negative parallel counts as 0.
     */
    static int maxTargets(int usableParallel) {
        return 1 + Math.max(0, usableParallel) / PARALLEL_PER_EXTRA_TARGET;
    }

    /**
     * The bytes are twice the health times BASE_BYTES_PER_DAMAGE, rounded up. Negative health
     * costs 0, and upload rejects that case.
     */
    static long damageBytes(float health) {
        return (long) Math.ceil(Math.max(0.0F, health) * 2.0D * TerminalLimits.BASE_BYTES_PER_DAMAGE);
    }

    /**
     * The cost is 2000 FE per health point, rounded up and capped at Integer.MAX_VALUE. For
     * example, 7.5 health costs 15000 FE.
     */
    static int damageCost(float health) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.ceil(Math.max(0.0F, health) * 2.0D * FE_PER_DAMAGE_POINT));
    }

    /**
     * Solved bytes are handed out in insertion order, and each job takes at most what it still
     * needs. For example, 300 bytes over jobs needing 200 and 500 leave them at 0 and 400. A job
     * without a chain finishes as soon as it reaches 0.
     */
    static void consumeSolved(ServerPlayer player, int solvedBytes) {
        if (solvedBytes <= 0) return;
        LinkedHashMap<UUID, Job> jobs = JOBS.get(player.getUUID());
        if (jobs == null || jobs.isEmpty()) return;
        int remainder = solvedBytes;
        Set<Batch> ready = new LinkedHashSet<>();
        for (Job job : jobs.values()) {
            if (remainder <= 0) break;
            int solved = Math.min(remainder, job.remainingBytes);
            job.remainingBytes -= solved;
            remainder -= solved;
            // A job in a chain only marks its (chain, generation) batch as a candidate in the call
            // where it reaches 0. Earlier finished siblings wait for it.
            if (solved > 0 && job.remainingBytes == 0 && job.chain != null) {
                ready.add(new Batch(job.chain, job.generation));
            }
        }
        // A batch is released only when every job in it is done. One sibling with bytes left holds
        // back the whole batch.
        for (Job job : jobs.values()) {
            if (job.chain != null && job.remainingBytes > 0) {
                ready.remove(new Batch(job.chain, job.generation));
            }
        }
        // Finished jobs are removed before any damage runs, so the map iteration ends before
        // applyIntervention runs.
        List<Job> finished = new ArrayList<>();
        Iterator<Job> iterator = jobs.values().iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            if (job.remainingBytes == 0
                    && (job.chain == null || ready.contains(new Batch(job.chain, job.generation)))) {
                finished.add(job);
                iterator.remove();
            }
        }
        // The empty player entry is removed before damage is applied. A later upload then creates
        // a fresh map.
        if (jobs.isEmpty()) JOBS.remove(player.getUUID());
        for (Job job : finished) applyIntervention(player, job);
        syncMarkers(player);
    }

    /**
     * Undoes jobs whose bytes have left the pool, without dealing damage. The excess is taken
     * front to back. For example, with jobs of 100 and 200 and 150 pending, the excess is 150: the
     * first job is removed and the second drops to 150.
     */
    static void trimToPending(ServerPlayer player, int pendingBytes) {
        LinkedHashMap<UUID, Job> jobs = JOBS.get(player.getUUID());
        if (jobs == null || jobs.isEmpty()) return;
        long remainder = jobs.values().stream().mapToLong(job -> job.remainingBytes).sum()
                - Math.max(0, pendingBytes);
        if (remainder <= 0L) return;
        Set<Batch> cancelled = new LinkedHashSet<>();
        Iterator<Job> iterator = jobs.values().iterator();
        while (iterator.hasNext() && remainder > 0L) {
            Job job = iterator.next();
            // Jobs already at 0 are waiting for their batch and have no bytes left to give.
            if (job.remainingBytes == 0) continue;
            int removed = (int) Math.min(remainder, job.remainingBytes);
            job.remainingBytes -= removed;
            remainder -= removed;
            if (job.remainingBytes <= 0) {
                if (job.chain != null) cancelled.add(new Batch(job.chain, job.generation));
                iterator.remove();
            }
        }
        // A batch that still has a running job is not cancelled. Otherwise its finished, waiting
        // siblings are dropped just below, so they never apply damage.
        for (Job job : jobs.values()) {
            if (job.chain != null && job.remainingBytes > 0) {
                cancelled.remove(new Batch(job.chain, job.generation));
            }
        }
        if (!cancelled.isEmpty()) {
            jobs.values().removeIf(job -> job.remainingBytes == 0 && job.chain != null
                    && cancelled.contains(new Batch(job.chain, job.generation)));
        }
        if (jobs.isEmpty()) JOBS.remove(player.getUUID());
        syncMarkers(player);
    }

    static void clear(UUID playerUuid) {
        JOBS.remove(playerUuid);
    }

    /**
     * The total is summed as a long and capped at Integer.MAX_VALUE.
     */
    static int pendingBytes(ServerPlayer player) {
        LinkedHashMap<UUID, Job> jobs = JOBS.get(player.getUUID());
        if (jobs == null || jobs.isEmpty()) return 0;
        long total = jobs.values().stream().mapToLong(job -> job.remainingBytes).sum();
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * The count is 0 unless the terminal has both the upgrade and at least one contagion card.
     * Jobs whose target is unloaded or no longer valid are not counted.
     */
    static int simultaneousTargets(ServerPlayer player) {
        var terminal = DefenseShield.findBoundTerminal(player);
        if (terminal.isEmpty() || !TerminalLimits.hasRealityInterventionUpgrade(terminal)
                || TerminalLimits.interferenceContagionCards(terminal) <= 0 || player.getServer() == null) return 0;
        LinkedHashMap<UUID, Job> jobs = JOBS.get(player.getUUID());
        if (jobs == null) return 0;
        int count = 0;
        for (Job job : jobs.values()) {
            ServerLevel level = player.getServer().getLevel(job.dimension);
            var target = level == null ? null : level.getEntity(job.targetId);
            if (target != null && RealityInterventionTargets.valid(target)) count++;
        }
        return count;
    }

    /** Updates the HUD data only when the target list changes. */
    static void syncMarkers(ServerPlayer player) {
        LinkedHashMap<UUID, Job> jobs = JOBS.get(player.getUUID());
        List<Integer> newEntityIds = new ArrayList<>();
        if (jobs != null && !jobs.isEmpty() && player.getServer() != null) {
            for (Job job : jobs.values()) {
                // Only targets in the player's current dimension are listed, because the HUD holds
                // entity network ids, not UUIDs.
                if (!job.dimension.equals(player.level().dimension())) continue;
                ServerLevel level = player.getServer().getLevel(job.dimension);
                var target = level == null ? null : level.getEntity(job.targetId);
                if (target != null && target.isAlive()) {
                    newEntityIds.add(target.getId());
                }
            }
        }
        RealityInterventionHudState newHud = newEntityIds.isEmpty() ? RealityInterventionHudState.EMPTY
                : new RealityInterventionHudState(newEntityIds);
        if (!newHud.equals(player.getData(BriroTro.REALITY_INTERVENTION_TARGETS))) {
            player.setData(BriroTro.REALITY_INTERVENTION_TARGETS, newHud);
        }
    }

    static boolean isRealityDamage() {
        return REALITY_DAMAGE.get();
    }

    /**
     * A target that unloaded or became invalid while its bytes were being solved gets no damage,
     * and its chain does not continue from it.
     */
    private static void applyIntervention(ServerPlayer player, Job job) {
        if (player.getServer() == null) return;
        ServerLevel level = player.getServer().getLevel(job.dimension);
        Entity target = level == null ? null : level.getEntity(job.targetId);
        if (target == null || !RealityInterventionTargets.valid(target)) return;
        // The old value is restored in finally, so nested calls keep the outer flag and an
        // exception cannot leave it set.
        boolean previous = REALITY_DAMAGE.get();
        REALITY_DAMAGE.set(true);
        try {
            switch (job.damageMode) {
                // Every damage-based mode deals twice the locked health. For example, 10 locked
                // health deals 20 damage.
                case NORMAL -> target.hurt(player.damageSources().playerAttack(player),
                        job.lockedHealth * 2.0F);
                case TRUE -> target.hurt(player.damageSources().source(TRUE_DAMAGE, player),
                        job.lockedHealth * 2.0F);
                case VOID -> target.hurt(player.damageSources().source(
                                DamageTypes.FELL_OUT_OF_WORLD, player),
                        job.lockedHealth * 2.0F);
                case KILL -> target.kill();
                case DIRECT_HEALTH -> RealityInterventionTargets.killDirectly(target,
                        player.damageSources().playerAttack(player));
            }
        } finally {
            REALITY_DAMAGE.set(previous);
        }
        // The chain continues from a target that is dead but not yet removed, or one removed with
        // reason KILLED.
        if ((!target.isRemoved() && !target.isAlive())
                || target.getRemovalReason() == Entity.RemovalReason.KILLED) {
            InterferenceContagion.killed(player, job.chain, job.generation, level,
                    target.position());
        }
    }

    /**
     * Only remainingBytes changes after creation. It counts down to 0 through consumeSolved or
     * trimToPending.
     */
    private static final class Job {
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        private final float lockedHealth;
        private final DamageMode damageMode;
        private int remainingBytes;
        private final InterferenceContagion.Chain chain;
        private final int generation;

        private Job(UUID targetId, ResourceKey<Level> dimension, float lockedHealth, int remainingBytes,
                    DamageMode damageMode, InterferenceContagion.Chain chain, int generation) {
            this.targetId = targetId;
            this.dimension = dimension;
            this.lockedHealth = lockedHealth;
            this.remainingBytes = remainingBytes;
            this.damageMode = damageMode;
            this.chain = chain;
            this.generation = generation;
        }
    }

    /**
     * Record equality groups jobs by chain identity and generation for batch release and
     * cancellation.
     */
    private record Batch(InterferenceContagion.Chain chain, int generation) {
    }
}
