/*
 * Tracks a solver's heat as a saturating counter that rises with load, sustained activity, uploads
 * and solved bytes, and falls with periodic and explicit cooling. A caller clears the per-owner
 * observations, records each owner's pending bytes with observe, then calls tick, which folds the
 * loudest load into heat, adds activity heat and cools. Heat then gates solving: canSolve picks
 * the tick cycle and blocks past the stop limit, reduceSolve scales throughput, and
 * handleOverheatStop reports each overheat once. Frost overheat lets solving continue past the
 * limit but scales added solve heat and throughput by configured percentages.
 */
package com.brirotro.brirotro;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class SolvingHeat {
    static final int BYTES_PER_HEAT = 16 * 1024;
    static final int ACTIVE_COOLING_TICKS = 160;

    /**
     * Load level (0, 1 or 3) per owner seen since the last reset; only the highest counts.
     */
    private final Map<UUID, Integer> loads = new HashMap<>();
    private long heat;
    /**
     * The part of heat that comes from the current load level, so a later drop in load can take
     * exactly that much back out.
     */
    private int loadHeat;
    private int activeTicks;
    /**
     * Accumulates cooling per tick; each 16000 removes one heat.
     */
    private int coolingTicks;
    private int uploads;
    /**
     * Together with solvedFraction, holds solved progress below one heat in hundredths of a byte.
     */
    private int solvedRemainder;
    private int solvedFraction;
    private int stopHeatLimit = 10;
    private boolean overheatStopHandled;
    private boolean frostOverheat;
    private int solveHeatRemainder;
    private int slowHeat = TerminalLimits.SOLVE_SLOW_HEAT;

    long heat() {
        return this.heat;
    }

    /**
     * Field-wise maximum, so the merged state is never cooler or less progressed than either side;
     * solved progress is compared as one hundredths value so remainder and fraction stay paired.
     */
    void retainHeat(SolvingHeat source) {
        this.heat = Math.max(this.heat, source.heat);
        this.loadHeat = Math.max(this.loadHeat, source.loadHeat);
        this.activeTicks = Math.max(this.activeTicks, source.activeTicks);
        this.uploads = Math.max(this.uploads, source.uploads);
        long sourceFp = source.solvedRemainder * 100L + source.solvedFraction;
        long currentFp = this.solvedRemainder * 100L + this.solvedFraction;
        sourceFp = Math.max(currentFp, sourceFp);
        this.solvedRemainder = (int)(sourceFp / 100L);
        this.solvedFraction = (int)(sourceFp % 100L);
        this.stopHeatLimit = Math.max(this.stopHeatLimit, source.stopHeatLimit);
        this.overheatStopHandled |= source.overheatStopHandled;
        this.frostOverheat |= source.frostOverheat;
        this.solveHeatRemainder = Math.max(this.solveHeatRemainder, source.solveHeatRemainder);
        this.slowHeat = Math.max(this.slowHeat, source.slowHeat);
        source.loads.forEach((playerId, sourceLoad) -> this.loads.merge(playerId, sourceLoad, Math::max));
    }

    /**
     * Pending share above half of throughput gives 3, above 30% gives 1: pending 6000 of 10000
     * compares 600000 against 500000 and yields 3, while 4000 yields 1.
     */
    static int loadHeat(int pendingBytes, int maxThroughputBytes) {
        if (maxThroughputBytes <= 0 || pendingBytes <= 0) return 0;
        if (pendingBytes * 100L > maxThroughputBytes * 50L) return 3;
        if (pendingBytes * 100L > maxThroughputBytes * 30L) return 1;
        return 0;
    }

    void resetObservations() {
        this.loads.clear();
    }

    void observe(UUID owner, int pendingBytes, int maxThroughputBytes) {
        if (pendingBytes > 0) {
            this.loads.put(owner, SolvingHeat.loadHeat(pendingBytes, maxThroughputBytes));
        } else {
            this.loads.remove(owner);
        }
    }

    /**
     * Moves heat by the change in the highest load level: going from 3 to 1 removes 2, from 0 to 3
     * adds 3 (saturating).
     */
    void refreshLoad() {
        int target = this.loads.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        if (target >= this.loadHeat) {
            this.heat = SolvingHeat.add(this.heat, target - this.loadHeat);
        } else {
            this.heat = Math.max(0L, this.heat - (this.loadHeat - target));
        }
        this.loadHeat = target;
        if (this.loads.isEmpty()) {
            this.activeTicks = 0;
        }
    }

    void tick() {
        this.tick(false);
    }

    boolean tick(boolean waterCooling) {
        return this.tick(waterCooling ? 132 : 100);
    }

    /**
     * Pressure below 1 is treated as 1, so delta is never zero. At 100% a loaded solver gains 200
     * per tick and loses one heat every 80 ticks.
     */
    boolean tick(int coolingPressurePercent) {
        this.refreshLoad();
        boolean loaded = !this.loads.isEmpty();
        boolean heatBlocking = this.heat > this.stopHeatLimit;
        boolean solverStopped = heatBlocking && !this.frostOverheat;
        if (!loaded) {
            this.activeTicks = 0;
        } else if (!solverStopped && ++this.activeTicks >= ACTIVE_COOLING_TICKS) {
            this.activeTicks -= ACTIVE_COOLING_TICKS;
            this.addSolveHeat(1);
        }
        // idle or overheated solvers cool twice as fast
        int delta = (loaded && !heatBlocking ? 100 : 200) * Math.max(1, coolingPressurePercent) / 100;
        this.coolingTicks += delta;
        if (this.coolingTicks >= 16000) {
            this.coolingTicks -= 16000;
            boolean coolingAnimation = this.heat > 0L;
            this.heat = Math.max(0L, this.heat - 1L);
            return coolingAnimation;
        }
        return false;
    }

    void setStopHeatLimit(int stopHeatLimit) {
        this.stopHeatLimit = Math.max(0, stopHeatLimit);
    }

    /**
     * Returns true only on the first call after heat passes the limit; falling back to the limit
     * re-arms it.
     */
    boolean handleOverheatStop() {
        if (this.heat <= this.stopHeatLimit) {
            this.overheatStopHandled = false;
            return false;
        }
        if (this.overheatStopHandled) return false;
        this.overheatStopHandled = true;
        return true;
    }

    void clearOverheatStop() {
        this.overheatStopHandled = false;
    }

    void coolExtra(int amount) {
        this.heat = Math.max(0L, this.heat - Math.max(0, amount));
    }

    void coolPercent(int percent) {
        if (this.heat <= 0L || percent <= 0) return;
        int clamped = Math.min(100, percent);
        // Rounds up and removes at least one: heat 7 at 30% gives (210 + 99) / 100 = 3, leaving 4.
        long removed = Math.max(1L, (this.heat * clamped + 99L) / 100L);
        this.heat = Math.max(0L, this.heat - removed);
    }

    void uploaded() {
        this.uploaded(false);
    }

    /**
     * Four units make one heat, so an active omni upload adds a heat each time.
     */
    void uploaded(boolean omniActive) {
        this.uploads += omniActive ? 4 : 1;
        if (this.uploads >= 4) {
            this.uploads -= 4;
            this.addSolveHeat(1);
        }
    }

    void solved(int bytes) {
        this.solved(bytes, false);
    }

    void solved(int bytes, boolean feComputation) {
        int energyFactor = feComputation ? TerminalLimits.FE_COMPUTATION_SOLVED_HEAT_PERCENT : 100;
        // progress is kept in hundredths of a byte
        long fp = this.solvedRemainder * 100L + this.solvedFraction
                + (long)Math.max(0, bytes) * energyFactor;
        long hundredthsPerHeat = BYTES_PER_HEAT * 100L;
        long heat = fp / hundredthsPerHeat;
        fp %= hundredthsPerHeat;
        this.solvedRemainder = (int)(fp / 100L);
        this.solvedFraction = (int)(fp % 100L);
        this.addSolveHeat((int)heat);
    }

    int reduceSolve(int nativeSolve) {
        // Each heat up to 5 removes a tenth: heat 3 keeps 7/10, so 100 becomes 70, and throughput
        // never drops below half before the frost penalty.
        int keptTenths = 10 - (int)Math.min(5L, this.heat);
        int reduced = (int)(Math.max(0, nativeSolve) * (long)keptTenths / 10L);
        if (this.frostOverheat && this.heat > this.stopHeatLimit) {
            reduced = (int)((long)reduced * TerminalLimits.FROST_OVERHEAT_SOLVE_PERCENT / 100L);
        }
        return reduced;
    }

    boolean canSolve(long tick, boolean computationSkipping) {
        boolean overheated = this.heat > this.stopHeatLimit && !this.frostOverheat;
        // Solves every second tick, or every third above slowHeat; skipping shortens each cycle by
        // one, down to every tick.
        int cycle = this.heat > this.slowHeat ? 3 : 2;
        if (computationSkipping) {
            --cycle;
        }
        return !overheated && tick % cycle == 0L;
    }

    void setSlowHeat(int slowHeat) {
        this.slowHeat = Math.max(0, slowHeat);
    }

    void setFrostOverheat(boolean frostOverheat) {
        this.frostOverheat = frostOverheat;
        // Leaving frost mode drops partial frost heat so it cannot carry over.
        if (!frostOverheat) this.solveHeatRemainder = 0;
    }

    private void addSolveHeat(int amount) {
        if (amount <= 0) return;
        if (!this.frostOverheat) {
            this.heat = SolvingHeat.add(this.heat, amount);
            return;
        }
        // Whole hundreds become heat and the rest waits for later calls.
        int pending = this.solveHeatRemainder + amount * TerminalLimits.FROST_SOLVE_HEAT_PERCENT;
        this.heat = SolvingHeat.add(this.heat, pending / 100);
        this.solveHeatRemainder = pending % 100;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping.
     */
    static long add(long a, long b) {
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}
