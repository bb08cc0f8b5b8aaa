/*
 * Keeps a receive-only FE buffer inside an item stack's data components and charges solving work
 * and effects against it below whole-FE precision. Stored FE sits in the ENERGY component, and the
 * part of the current FE already used sits in a separate fraction counted in hundred-thousandths
 * of an FE. fraction() reads that fraction and writeUsage stores both values after each charge.
 * Every cost passes through multipliedCost, which scales it by the heat given at construction,
 * while the stack's upgrade cards from TerminalLimits adjust the solving cost. Each instance wraps
 * one stack and writes to it directly.
 */
package com.brirotro.brirotro;

import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Item-stored FE buffer and the heat-scaled solving cost curve.
 */
final class TerminalEnergy implements IEnergyStorage {
    static final int CAPACITY = 65_536;
    static final int BYTES_PER_FE = 8;
    /**
     * 160 fractions per FE on the coarse scale that usage and effectCost use.
     */
    private static final int FRACTIONS_PER_FE = BYTES_PER_FE * 20;
    /**
     * 100,000 fractions per FE, so one coarse fraction equals 625 of these; fraction() uses that
     * factor to convert the 160-per-FE component.
     */
    static final int PRECISE_FRACTIONS_PER_FE = FRACTIONS_PER_FE * 625;

    private final ItemStack stack;
    private final long heat;

    TerminalEnergy(ItemStack stack) {
        this(stack, 0L);
    }

    TerminalEnergy(ItemStack stack, long heat) {
        this.stack = stack;
        this.heat = Math.max(0L, heat);
    }

    @Override
    public int getEnergyStored() {
        // A missing component reads as 0 and a value above the stack's current capacity reads as
        // the capacity, even before trimToCapacity rewrites the stored value.
        return Math.clamp(
                stack.getOrDefault(BriroTro.ENERGY.get(), 0),
                0,
                this.getMaxEnergyStored());
    }

    @Override
    public int getMaxEnergyStored() {
        return TerminalLimits.energyCapacity(stack);
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        var stored = this.getEnergyStored();
        // Free space is never negative because the stored value is clamped to the capacity, and a
        // negative request accepts nothing.
        var accepted = Math.min(Math.max(0, maxReceive), this.getMaxEnergyStored() - stored);

        if (!simulate && accepted > 0) {
            stack.set(BriroTro.ENERGY.get(), stored + accepted);
        }

        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Outside callers using the energy capability get nothing; FE leaves the buffer only
        // through solve, spend and spendRemainingPercent.
        return 0;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    void trimToCapacity() {
        var stored = this.getEnergyStored();
        // Writes only when the raw component differs from the clamped reading. For example, a raw
        // 70,000 with a capacity of 65,536 is rewritten to 65,536, while an absent component reads
        // as 0 both ways and stays absent.
        if (stack.getOrDefault(BriroTro.ENERGY.get(), 0) != stored) {
            stack.set(BriroTro.ENERGY.get(), stored);
        }
    }

    /**
     * Divides by powers of 1,024, keeps one decimal and uses Locale.ROOT so the separator is a
     * dot: 1,536 gives "1.5k" and 999 gives "999".
     */
    static String formatEnergy(int energy) {
        if (energy < 1024) {
            return Integer.toString(energy);
        }
        if (energy < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fk", energy / 1024.0);
        }
        if (energy < 1024 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fM", energy / (1024.0 * 1024.0));
        }
        return String.format(Locale.ROOT, "%.1fG", energy / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Returns how many of the requested bytes the buffer can pay for, and deducts their cost only
     * when that count is positive, so a failed attempt leaves the stack unchanged.
     */
    int solve(int requestedBaseBytes) {
        var energy = this.getEnergyStored();
        var fraction = fraction();
        var usage = preciseUsage(
                energy,
                fraction,
                requestedBaseBytes,
                TerminalLimits.energyBytesPerFe(stack),
                heat,
                TerminalLimits.mekanismEnergyCards(stack),
                TerminalLimits.mekanismSpeedCards(stack),
                TerminalLimits.hasFeComputationUpgrade(stack));
        if (usage.solved() > 0) {
            this.writeUsage(usage.energy(), usage.remainder());
        }
        return usage.solved();
    }

    boolean spend(int fe) {
        // Remaining budget in hundred-thousandths: the whole stored FE minus the part of the
        // current FE already used.
        var available = this.getEnergyStored() * (long) PRECISE_FRACTIONS_PER_FE - fraction();
        var required = preciseEffectCost(fe, heat, TerminalLimits.mekanismEnergyCards(stack));
        // A zero or negative amount is refused even though its cost would be zero.
        if (fe <= 0 || available < required) {
            return false;
        }
        // Adding the fraction already used lets the division give the whole FE to deduct and the
        // new partial fraction. For example, a fraction of 50,000 plus a cost of 175,000 gives
        // 225,000, which removes 2 FE and leaves a fraction of 25,000.
        var total = fraction() + required;
        this.writeUsage(this.getEnergyStored() - (int) (total / PRECISE_FRACTIONS_PER_FE), (int) (total % PRECISE_FRACTIONS_PER_FE));
        return true;
    }

    void spendRemainingPercent(int percent) {
        var available = Math.max(0L, this.getEnergyStored() * (long) PRECISE_FRACTIONS_PER_FE - fraction());
        // Spends the given share of what remains, rounding down. For example, 10 FE with 50,000
        // used leaves 950,000; 50 percent spends 475,000 and ends at 5 FE with a fraction of
        // 25,000.
        var required = available * Math.clamp(percent, 0, 100) / 100L;
        if (required <= 0L) {
            return;
        }
        var total = fraction() + required;
        this.writeUsage(this.getEnergyStored() - (int) (total / PRECISE_FRACTIONS_PER_FE), (int) (total % PRECISE_FRACTIONS_PER_FE));
    }

    int maxAffordable(int requestedFe) {
        return maxAffordableAfter(0, requestedFe);
    }

    /**
     * Finds the largest FE amount up to requestedFe whose effect cost still fits after spentFe has
     * been charged, without writing anything.
     */
    int maxAffordableAfter(int spentFe, int requestedFe) {
        if (requestedFe <= 0) {
            return 0;
        }
        var energyCards = TerminalLimits.mekanismEnergyCards(stack);
        var available = this.getEnergyStored() * (long) PRECISE_FRACTIONS_PER_FE - fraction() - preciseEffectCost(Math.max(0, spentFe), heat, energyCards);
        // Returns early when not even one FE is affordable, which also covers a budget that is
        // already negative after spentFe.
        if (available < preciseEffectCost(1, heat, energyCards)) {
            return 0;
        }

        int low = 0;
        int high = requestedFe;
        while (low < high) {
            // Rounding the midpoint up makes "low = mid" always move the search forward, and the
            // search relies on cost growing with the amount. For example, with 350,000 available
            // and 100,000 per FE, it settles on 3.
            int mid = low + (int) (((long) high - low + 1L) / 2L);
            if (preciseEffectCost(mid, heat, energyCards) <= available) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Reads the precise fraction first. Otherwise it converts a coarser component to
     * hundred-thousandths: 160ths times 625, sixteenths times 6,250 and eighths times 12,500, each
     * clamped to its range first.
     */
    private int fraction() {
        var precise = stack.get(BriroTro.ENERGY_PRECISE_FRACTION.get());
        if (precise != null) {
            return Math.clamp(precise, 0, PRECISE_FRACTIONS_PER_FE - 1);
        }
        var fine = stack.get(BriroTro.ENERGY_FINE_FRACTION.get());
        if (fine != null) {
            return Math.clamp(fine, 0, FRACTIONS_PER_FE - 1) * 625;
        }
        var old = stack.get(BriroTro.ENERGY_FRACTION.get());
        return old != null
                ? Math.clamp(old, 0, 15) * 6_250
                : Math.clamp(stack.getOrDefault(BriroTro.ENERGY_REMAINDER.get(), 0), 0, 7) * 12_500;
    }

    /**
     * Removing the coarser components leaves the precise fraction as the only one on the stack.
     */
    private void writeUsage(int energy, int remainder) {
        stack.set(BriroTro.ENERGY.get(), energy);
        stack.set(BriroTro.ENERGY_PRECISE_FRACTION.get(), remainder);
        stack.remove(BriroTro.ENERGY_FINE_FRACTION.get());
        stack.remove(BriroTro.ENERGY_FRACTION.get());
        stack.remove(BriroTro.ENERGY_REMAINDER.get());
    }

    /**
     * Performs the same calculation as preciseUsage, but on the 160-per-FE scale and without
     * upgrade cards; remainder is the coarse fraction already used.
     */
    static Usage usage(int stored, int remainder, int requested, int bytesPerFe, long heat) {
        var costPerByte = multipliedCost(16 / bytesPerFe, heat);
        var available = Math.max(0L, (long) stored * FRACTIONS_PER_FE - remainder);
        var solved = (int) Math.min(Math.max(0, requested), available / costPerByte);
        var total = remainder + (long) solved * costPerByte;
        return new Usage(solved, stored - (int) (total / FRACTIONS_PER_FE), (int) (total % FRACTIONS_PER_FE));
    }

    static Usage preciseUsage(int stored, int remainder, int requested, int bytesPerFe, long heat,
            int energyCards, int speedCards) {
        return preciseUsage(stored, remainder, requested, bytesPerFe, heat,
                energyCards, speedCards, false);
    }

    /**
     * Cost per byte in hundred-thousandths is (16 / bytesPerFe) times (25 minus energy cards)
     * times (25 plus four per speed card), times the FE computation factor when set, then scaled
     * by heat. With bytesPerFe 8, no cards and a heat multiplier of 10, that is 12,500, an eighth
     * of an FE. Then 10 FE with 50,000 used pays for at most 76 bytes and ends at 0 FE with a
     * fraction of 0. bytesPerFe must lie between 1 and 16 for the quotient to be positive.
     */
    static Usage preciseUsage(int stored, int remainder, int requested, int bytesPerFe, long heat,
            int energyCards, int speedCards, boolean feComputation) {
        var costPerByte = multipliedCost(
                (long) (16 / bytesPerFe)
                        * (25 - upgradeCount(energyCards))
                        * (25 + 4 * upgradeCount(speedCards))
                        * (feComputation ? TerminalLimits.FE_COMPUTATION_ENERGY_MULTIPLIER : 1L),
                heat);
        var available = Math.max(0L, (long) stored * PRECISE_FRACTIONS_PER_FE - remainder);
        var solved = (int) Math.min(Math.max(0, requested), available / costPerByte);
        var total = remainder + (long) solved * costPerByte;
        return new Usage(solved, stored - (int) (total / PRECISE_FRACTIONS_PER_FE), (int) (total % PRECISE_FRACTIONS_PER_FE));
    }

    /**
     * With no energy cards and a heat multiplier of 10, this is fe times 100,000, exactly fe FE;
     * each energy card removes one twenty-fifth of that base.
     */
    static long preciseEffectCost(int fe, long heat, int energyCards) {
        return multipliedCost(
                Math.max(0, fe) * 16L * 25L * (25 - upgradeCount(energyCards)),
                heat);
    }

    private static int upgradeCount(int cards) {
        // Card counts below zero count as zero, and counts above MEK_UPGRADE_LIMIT count as the
        // limit.
        return Math.clamp(cards, 0, TerminalLimits.MEK_UPGRADE_LIMIT);
    }

    /** Scales a cost given in tenths by the heat multiplier, saturating at Long.MAX_VALUE. */
    private static long multipliedCost(long tenths, long heat) {
        var multiplier = SolvingHeat.add(Math.max(0L, heat), 10L);
        // Comparing against Long.MAX_VALUE / tenths before multiplying makes an overflowing
        // product saturate instead of wrapping; max(1, tenths) avoids dividing by zero when the
        // cost is zero.
        return multiplier > Long.MAX_VALUE / Math.max(1L, tenths) ? Long.MAX_VALUE : multiplier * tenths;
    }

    static long effectCost(int fe, long heat) {
        // On the coarse scale, a heat multiplier of 10 makes this fe times 160, exactly fe FE.
        return multipliedCost(Math.max(0, fe) * 16L, heat);
    }

    /**
     * solved is the byte count paid for, energy the whole FE left, and remainder the part of the
     * next FE already used.
     */
    record Usage(int solved, int energy, int remainder) {
    }
}
