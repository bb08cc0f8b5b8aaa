/*
 * Drives whole terminals bound to CPUs through TestWorld ticks. It checks how pending damage bytes
 * are solved for FE, and how they are settled as health loss when the countdown ends or the CPU
 * fails. It also checks how heat, cooling items, frost, the extension, digital and pigmee cards,
 * and the induction card change that. Each Bound exposes a player, terminal and CPU, and hit
 * queues 8,192 bytes per damage point; the tests read pending bytes, energy, heat and countdown
 * after a set number of ticks.
 */
package com.brirotro.brirotro;

import static com.brirotro.brirotro.TestWorld.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import appeng.api.config.Actionable;
import com.brirotro.brirotro.TestWorld.Bound;
import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;

class SolvingTest {
    /** Eight ECO cards solve the whole pool at once; four energy cards and a greater one hold 16M FE. */
    private static ItemLike[] fastCards(ItemLike... more) {
        List<ItemLike> cards = new ArrayList<>(List.of(more));
        for (int i = 0; i < 8; i++) cards.add(BriroTro.ECO_COMPUTATION_UPGRADE.get());
        for (int i = 0; i < 4; i++) cards.add(TestWorld.item("ae2:energy_card"));
        cards.add(TestWorld.item("megacells:greater_energy_card"));
        return cards.toArray(ItemLike[]::new);
    }

    @Test
    void ticksSolveForFeAndTheCountdownSettlesHalfOfTheWholePointsThenABrokenCpuAutoUnbinds() {
        TestWorld world = new TestWorld();
        Bound solving = world.bound(65536);
        solving.hit(5);
        world.tick(20);
        int pending = DefenseShield.getPendingBytes(solving.player());
        // With 65,536 FE the pool shrinks within 20 ticks yet stays above 4 of its 5 points, so
        // solving is gradual.
        assertTrue(pending < 5 * 8192 && pending > 4 * 8192, "solved " + (5 * 8192 - pending));
        assertTrue(solving.energy() < 65536);

        // With no FE nothing is solved; after 160 ticks the countdown settles 2 of the 5 whole
        // points, half rounded down, leaving 3 points' worth of bytes.
        Bound starved = world.bound(0);
        starved.hit(5);
        world.tick(159);
        assertEquals(20.0F, starved.player().getHealth());
        world.tick(1);
        assertEquals(18.0F, starved.player().getHealth());
        assertEquals(3 * 8192, DefenseShield.getPendingBytes(starved.player()));
        assertEquals("message.brirotro.force_settle[2]", lastMessage(starved.player()));

        // Without a live CPU the reservation fails at once and settles the pool; the binding goes after 20 ticks.
        starved.cpu().destroy();
        world.tick(1);
        // The remaining 3 points land on the next tick, taking health from 18 to 15.
        assertEquals(15.0F, starved.player().getHealth());
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(starved.player()));
        // The binding is still present 19 ticks after the failure and gone at 20.
        world.tick(18);
        assertTrue(starved.terminal().has(BriroTro.BINDING.get()));
        world.tick(1);
        assertNull(starved.terminal().get(BriroTro.BINDING.get()));
        assertEquals("message.brirotro.auto_unbound", lastMessage(starved.player()));
    }

    @Test
    void solvingHeatsTheCpuHeatRaisesFeCostAndCoolingOrWaterCoolFaster() {
        TestWorld world = new TestWorld();
        Bound plain = world.bound(16_000_000, fastCards());
        Bound cooled = world.bound(16_000_000, fastCards(BriroTro.COOLING_UPGRADE.get()));
        Bound watered = world.bound(16_000_000, fastCards(Items.WATER_BUCKET, Items.WATER_BUCKET));
        List<Bound> all = List.of(plain, cooled, watered);
        int before = plain.energy();
        all.forEach(cpu -> cpu.hit(5));
        world.tick(2);
        assertEquals(0, DefenseShield.getPendingBytes(plain.player()));
        // 16 bytes per FE with the greater energy card, 10% dearer at the pool's load heat 1.
        assertEquals(5 * 8192 / 16 * 11 / 10, before - plain.energy());
        assertEquals(2, plain.heat());

        world.tick(11);
        before = plain.energy();
        all.forEach(cpu -> cpu.hit(5));
        world.tick(2);
        assertEquals(5 * 8192 / 16 * 13 / 10, before - plain.energy(), "heat 2 plus load heat 1");

        // After the same work, the cooling card and the two water buckets each leave less heat
        // than the plain CPU.
        world.tick(180);
        assertEquals(3, plain.heat());
        assertTrue(cooled.heat() < plain.heat(), cooled.heat() + " vs " + plain.heat());
        assertTrue(watered.heat() < plain.heat(), watered.heat() + " vs " + plain.heat());
    }

    @Test
    void extensionDoublesTheCountdownHitsExtendItBy80AtMostAndDigitalClearsOnePercent() {
        TestWorld world = new TestWorld();
        Bound extended = world.bound(65536, BriroTro.EXTENSION_UPGRADE.get());
        extended.hit(1);
        world.tick(1);
        // With the extension the countdown is 320, twice the plain 160, less the tick just passed.
        assertEquals(319, extended.countdown());

        Bound plain = world.bound(0);
        plain.hit(1);
        world.tick(100);
        // Without FE, 100 ticks bring 160 down to 60; nine half-point hits then add 80, the most
        // allowed, reaching 140.
        assertEquals(60, plain.countdown());
        for (int i = 0; i < 9; i++) plain.hit(0.5F);
        assertEquals(140, plain.countdown());

        Bound digital = world.bound(65536, BriroTro.DIGITAL_UPGRADE.get());
        Bound twin = world.bound(65536);
        digital.hit(5);
        twin.hit(5);
        world.tick(8);
        // Both pools start equal, so the difference after 8 ticks is the 1% cleared by the digital
        // card.
        assertEquals(twin.pending() - twin.pending() / 100, digital.pending(), "the fourth solve clears 1%");
        assertEquals(721, twin.energy() - digital.energy(), "1% of the battery (655 FE), 10% dearer at load heat 1");
    }

    @Test
    void aLethalSettlementIsCutByALuckyPigmeeRescueOrTakenByItsSacrifice() {
        TestWorld world = new TestWorld();
        Bound rescued = world.bound(0, TestWorld.item("ae2lt:pigmee_fumo"));
        Bound sacrificed = world.bound(0, TestWorld.item("ae2lt:pigmee_fumo"));
        // Fixed seeds decide the pigmee roll: the rescued player's seed gives the roll that keeps
        // a tenth, and the sacrificed player's seed gives a miss.
        rescued.player().random = RandomSource.create(18);
        sacrificed.player().random = RandomSource.create(0);
        for (Bound bound : List.of(rescued, sacrificed)) {
            // 10 points against 4 health makes the settlement lethal for both players.
            bound.hit(10);
            bound.player().setHealth(4.0F);
        }
        world.tick(141);
        assertEquals(8192, rescued.pending(), "roll 0 of 100 at 19 ticks keeps a tenth");
        assertEquals(10 * 8192, sacrificed.pending(), "roll 60 misses");
        world.tick(19);
        // The rescued player loses only the kept tenth, 1 point. The other player is left at 1
        // health with pending bytes cleared, gains a resistance effect and loses the fumo from its
        // terminal.
        assertEquals(3.0F, rescued.player().getHealth());
        assertEquals(1.0F, sacrificed.player().getHealth());
        assertEquals(0, sacrificed.pending());
        assertNotNull(sacrificed.player().getEffect(MobEffects.DAMAGE_RESISTANCE));
        assertEquals("message.brirotro.pigmee_farewell", lastMessage(sacrificed.player()));
        assertTrue(!TerminalLimits.hasPigmeeFumo(sacrificed.terminal()) && TerminalLimits.hasPigmeeFumo(rescued.terminal()));
    }

    @Test
    void snowIceAndPaidFrostCoolTheCpu() {
        TestWorld world = new TestWorld();
        Bound plain = world.bound(16_000_000, fastCards());
        Bound iced = world.bound(16_000_000, fastCards(Items.BLUE_ICE));
        Bound frosted = world.bound(16_000_000, fastCards(BriroTro.FROST_UPGRADE.get()));
        Bound snowed = world.bound(16_000_000, fastCards(Items.SNOW_BLOCK, Items.SNOW_BLOCK));
        for (int round = 0; round < 9; round++) {
            (round < 3 ? List.of(plain, iced, frosted, snowed) : List.of(snowed)).forEach(cpu -> cpu.hit(5));
            world.tick(2);
        }
        // Snow lifts the stop limit from 10 to 20; past it one block cools by 4.
        assertEquals(0, snowed.pending());
        assertEquals(20, snowed.heat());
        // One of the two snow blocks was used up in cooling.
        assertEquals(1, snowed.count(Items.SNOW_BLOCK));
        assertEquals(7, plain.heat());
        assertEquals(3, frosted.heat(), "frost halves solving heat");

        world.tick(70);
        assertEquals(6, plain.heat());
        assertEquals(3, iced.heat(), "the blue ice cools 3 more with the first cooled point");
        assertEquals(0, iced.count(Items.BLUE_ICE));
        assertEquals(0, frosted.heat());
        int before = frosted.energy();
        world.tick(1);
        // Frost keeps charging 65,536 FE per tick even at heat 0.
        assertEquals(64 * 1024, before - frosted.energy(), "frost cooling is paid each tick");
    }

    @Test
    void inductionCardChargesTheTerminalFromTheGrid() {
        TestWorld world = new TestWorld();
        Bound bound = world.bound(0, TestWorld.item("appflux:induction_card"));
        var storage = bound.cpu().getGrid().getStorageService().getInventory();
        // 100,000 FE sit in grid storage as a flux key; one tick fills the empty terminal to its
        // 65,536 capacity and takes exactly that amount from the grid.
        storage.insert(FluxKey.of(EnergyType.FE), 100_000, Actionable.MODULATE, null);
        world.tick(1);
        assertEquals(65536, bound.energy());
        assertEquals(100_000 - 65536, storage.extract(FluxKey.of(EnergyType.FE), Long.MAX_VALUE, Actionable.SIMULATE, null));
    }
}
