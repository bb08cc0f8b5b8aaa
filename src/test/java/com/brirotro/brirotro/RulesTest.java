/*
 * Checks the terminal's numeric rules outside any world: TerminalLimits derived from installed
 * cards, TerminalEnergy spending under heat, SolvingHeat gain and cooling, CpuReservationLedger
 * pooling, and TerminalEffectGrace timing. Terminals are fresh stacks with cards installed through
 * TestWorld, and the stub host is booted once as a client before any test runs.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubhost.Launcher;

class RulesTest {
    @BeforeAll
    static void boot() {
        Launcher.boot(Dist.CLIENT);
    }

    private static ItemStack terminal(ItemLike... cards) {
        ItemStack terminal = new ItemStack(BriroTro.DEFENSE_TERMINAL.get());
        TestWorld.install(terminal, cards);
        return terminal;
    }

    /**
     * Repeats one card n times, for tests where a count of identical cards matters.
     */
    private static ItemLike[] times(int n, ItemLike card) {
        ItemLike[] cards = new ItemLike[n];
        java.util.Arrays.fill(cards, card);
        return cards;
    }

    @Test
    void terminalLimitsCountCardsSoftCapOverloadEcoAndEnergyCapacity() {
        ItemLike speed = TestWorld.item("ae2:speed_card");
        ItemLike energy = TestWorld.item("ae2:energy_card");
        TerminalLimits plain = TerminalLimits.of(terminal());
        // On a plain terminal, 10 gives 9 and 1000 gives 16, while storage of 1 MiB is cut to 96
        // KiB.
        assertEquals(9, plain.effectiveParallel(10), "half of the part above the lossless 8");
        assertEquals(12, plain.effectiveParallel(1000), "capped at twice lossless");
        assertEquals(96 * 1024, plain.effectiveStorage(1 << 20));
        assertEquals(128, TerminalLimits.of(terminal(times(5, speed))).losslessParallel, "at most 4 speed cards count");

        TerminalLimits overload = TerminalLimits.of(terminal(BriroTro.OVERLOAD_UPGRADE.get()));
        // Cap 256 KiB: 64 KiB + 96 KiB, plus 4% of the 864 KiB cut off.
        assertEquals(163840 + 35389, overload.effectiveStorageWithBonus(1 << 20));

        // One ECO card gives 72 lossless parallel and two give 108; eight make solvesEverything
        // true, after which effective parallel returns the requested amount unchanged.
        assertEquals(72, TerminalLimits.of(terminal(BriroTro.ECO_COMPUTATION_UPGRADE.get())).losslessParallel);
        assertEquals(108, TerminalLimits.of(terminal(times(2, BriroTro.ECO_COMPUTATION_UPGRADE.get()))).losslessParallel);
        TerminalLimits eco8 = TerminalLimits.of(terminal(times(8, BriroTro.ECO_COMPUTATION_UPGRADE.get())));
        assertTrue(eco8.solvesEverything());
        assertEquals(100_000, eco8.effectiveParallel(100_000));

        // Energy capacity starts at 65,536 FE; five energy cards reach 1,048,576 FE, and two plus
        // a greater energy card reach 4,194,304 FE.
        assertEquals(65536, TerminalLimits.energyCapacity(terminal()));
        assertEquals(1 << 20, TerminalLimits.energyCapacity(terminal(times(5, energy))));
        assertEquals(4194304, TerminalLimits.energyCapacity(terminal(energy, energy, TestWorld.item("megacells:greater_energy_card"))));
    }

    @Test
    void terminalEnergySpendsWithFractionsSolvesByBytesAndFindsTheAffordableAmount() {
        ItemStack stack = terminal();
        // The 10 FE stay on the stack, so each new TerminalEnergy over it sees the same charge.
        new TerminalEnergy(stack).receiveEnergy(10, false);
        TerminalEnergy hot = new TerminalEnergy(stack, 5);
        assertTrue(hot.spend(1));
        assertEquals(9, hot.getEnergyStored(), "1.5 FE: 1 taken, half an FE carried");
        // The second spend costs 1.5 plus the carried half, so 2 FE leave and 7 remain.
        assertTrue(hot.spend(1));
        assertEquals(7, hot.getEnergyStored());
        // Zero is refused, and 5 would cost 7.5 FE against 7 stored, so it is refused without
        // taking anything.
        assertFalse(hot.spend(0));
        assertFalse(hot.spend(5));
        assertEquals(7, hot.getEnergyStored());

        // At heat 10 each unit costs 2 FE, so 7 FE afford 3 units; solve then turns all 7 FE into
        // 56 bytes and empties the store.
        assertEquals(3, new TerminalEnergy(stack, 10).maxAffordable(100), "double cost at heat 10");
        assertEquals(56, new TerminalEnergy(stack).solve(100), "8 bytes per FE");
        assertEquals(0, new TerminalEnergy(stack).getEnergyStored());
        assertEquals(0, new TerminalEnergy(stack).maxAffordable(100));
    }

    @Test
    void solvingHeatFromLoadAndBytesCoolsByTicksAndHalvesUnderFrostOverheat() {
        // Out of 100, a load of 51 gives heat 3, 31 gives 1, and exactly 30 gives none.
        assertEquals(3, SolvingHeat.loadHeat(51, 100));
        assertEquals(1, SolvingHeat.loadHeat(31, 100));
        assertEquals(0, SolvingHeat.loadHeat(30, 100));

        SolvingHeat heat = new SolvingHeat();
        heat.solved(3 * SolvingHeat.BYTES_PER_HEAT);
        assertEquals(3, heat.heat());
        // At heat 3 a solve of 200 keeps 140, 10% less per heat point.
        assertEquals(140, heat.reduceSolve(200));
        for (int i = 0; i < 79; i++) heat.tick(100);
        assertEquals(3, heat.heat());
        assertTrue(heat.tick(100), "idle cooling: a point every 80 ticks");
        assertEquals(2, heat.heat());

        heat.setStopHeatLimit(1);
        assertFalse(heat.canSolve(0, false), "overheated");
        heat.setFrostOverheat(true);
        assertTrue(heat.canSolve(0, false));
        assertEquals(40, heat.reduceSolve(100), "heat 2 takes 20%, frost overheat halves");
        // Under frost overheat, 3 points' worth of bytes adds 1.5, so heat reads 3 from 2; one
        // more point's worth adds 0.5 and reaches 4, showing the half point is kept.
        heat.solved(3 * SolvingHeat.BYTES_PER_HEAT);
        assertEquals(3, heat.heat(), "three points count one and a half");
        heat.solved(SolvingHeat.BYTES_PER_HEAT);
        assertEquals(4, heat.heat());
    }

    @Test
    void ledgerSharesPoolsUnlessIndependentAndCountsTaskSlots() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        CpuReservationLedger shared = new CpuReservationLedger();
        // a claims 60 of the 100 storage and the single task slot, so b fails first on storage and
        // then on the slot.
        assertTrue(shared.reserve(a, 60, 6, true, 100, 10, 1));
        assertFalse(shared.reserve(b, 60, 1, false, 100, 10, 1), "storage taken by a");
        assertFalse(shared.reserve(b, 10, 1, true, 100, 10, 1), "the only task slot is a's");
        assertTrue(shared.reserve(b, 40, 4, false, 100, 10, 1));
        // Re-reserving replaces a's claim, so a's 50 plus b's 40 makes 90, and without the flag a
        // gives up its task slot, leaving 0.
        assertTrue(shared.reserve(a, 50, 6, false, 100, 10, 1), "re-reserving replaces a's own claim");
        assertEquals(90, shared.storage());
        assertEquals(0, shared.tasks());
        assertFalse(shared.reserve(b, 0, 1, false, 100, 10, 1));

        CpuReservationLedger independent = new CpuReservationLedger();
        // With the trailing true, each claimant is checked alone, so a and b both get 60, while
        // 160 still exceeds the limit of 100.
        assertTrue(independent.reserve(a, 60, 6, false, 100, 10, 1, true));
        assertTrue(independent.reserve(b, 60, 6, false, 100, 10, 1, true));
        assertFalse(independent.reserve(b, 160, 6, false, 100, 10, 1, true));
        // subtract floors at zero, and add saturates at Long.MAX_VALUE.
        assertEquals(0, CpuReservationLedger.subtract(100, 150));
        assertEquals(Long.MAX_VALUE, CpuReservationLedger.add(Long.MAX_VALUE, 1));
    }

    @Test
    void effectGraceKeepsALostSourceActiveUnlessItWasCarriedAway() {
        TerminalEffectGrace grace = new TerminalEffectGrace();
        Object source = new Object();
        assertTrue(grace.update(source, true, false, 0));
        // Supplied at tick 0 and lost at tick 10, the effect stays active until DURATION_TICKS
        // after the loss.
        assertTrue(grace.update(null, false, false, 10));
        assertTrue(grace.update(null, false, false, 10 + TerminalEffectGrace.DURATION_TICKS - 1));
        assertFalse(grace.update(null, false, false, 10 + TerminalEffectGrace.DURATION_TICKS));
        assertFalse(grace.update(source, false, false, 500), "never supplied: no grace");

        assertTrue(grace.update(source, true, false, 600));
        assertFalse(grace.update(null, false, true, 601), "carried away: no grace");
    }
}
