/*
 * Drives the terminal's damage shield through hits, posted death events, effect requests and ticks
 * in a TestWorld, then checks health, pooled bytes and terminal FE after each step. Each case
 * binds a fresh player with world.bound. Its first argument is the terminal's starting FE and the
 * rest are its cards. The cases then read DefenseShield.getPendingBytes, where each pooled point
 * counts 8192 bytes and a bare terminal's pool holds 12 points. The paid cards are compared
 * against a 0 FE binding to show they only act while the battery can pay.
 */
package com.brirotro.brirotro;

import static com.brirotro.brirotro.TestWorld.hit;
import static com.brirotro.brirotro.TestWorld.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.api.radiation.capability.IRadiationEntity;
import mekanism.common.capabilities.Capabilities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class DamageShieldTest {
    /**
     * Builds a source from the type key alone, so each hit differs only by its damage type.
     */
    private static DamageSource damage(ResourceKey<DamageType> type) {
        return new DamageSource(type);
    }

    private static int energy(ServerPlayer player) {
        // Reads the FE on the offhand stack, where the bound terminal is expected to sit.
        return new TerminalEnergy(player.getInventory().offhand.getFirst()).getEnergyStored();
    }

    @Test
    void hitsFillThePoolAndOverflowLands() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.bound(0).player();
        // With 0 FE and no cards the whole 5-point hit goes to the pool as 5 * 8192 bytes, and
        // health stays at 20.
        player.hurt(damage(DamageTypes.MAGIC), 5);
        assertEquals(20.0F, player.getHealth());
        assertEquals(5 * 8192, DefenseShield.getPendingBytes(player));
        world.tick(11);
        // The 5 points are still pooled after the 11 ticks, so 7 of these 10 fill the 12-point
        // pool and the other 3 land, leaving 20 - 3 = 17 health.
        player.hurt(damage(DamageTypes.MAGIC), 10);
        assertEquals(17.0F, player.getHealth());
        assertEquals(12 * 8192, DefenseShield.getPendingBytes(player));
    }

    @Test
    void budgetPrepaysEvasionDodgesForFeAndInterceptionPaysHalfKeepsOneHpThreeTimes() {
        TestWorld world = new TestWorld();
        ServerPlayer budget = world.bound(65536, BriroTro.BUDGET_UPGRADE.get()).player();
        // The budget card pays 1024 FE a point for the 3.2 hit, rounded up, so neither the pool
        // nor health takes any of it.
        hit(budget, 3.2F);
        assertEquals(20.0F, budget.getHealth());
        assertEquals(0, DefenseShield.getPendingBytes(budget));
        assertEquals(65536 - 4 * 1024, energy(budget), "4 whole points prepaid");
        // Of 15 points, 12 are prepaid for 12 * 1024 FE, bringing the total spent to 16 * 1024,
        // and 3 go to the pool.
        hit(budget, 15);
        assertEquals(3 * 8192, DefenseShield.getPendingBytes(budget), "12 co-processors cover 12 points, the rest is pooled");
        assertEquals(65536 - 16 * 1024, energy(budget));

        ServerPlayer evasive = world.bound(65536, TestWorld.item("advanced_ae:evasion_card")).player();
        // Seeding the player's random source fixes the dodge rolls, so the outcomes below repeat
        // on every run.
        evasive.random = RandomSource.create(18);
        hit(evasive, 5);
        assertEquals(0, DefenseShield.getPendingBytes(evasive), "the first roll (0) is under 30");
        // The dodge takes the terminal from 65536 FE down to 0.
        assertEquals(0, energy(evasive));
        hit(evasive, 5);
        assertEquals(5 * 8192, DefenseShield.getPendingBytes(evasive), "the second roll (4) is under 30 too, but the empty battery cannot pay");

        ServerPlayer intercepted = world.bound(65536, BriroTro.INTERCEPTION_UPGRADE.get()).player();
        // A 40-point hit would kill from 20 health; interception leaves 1 HP and pools 6 points.
        hit(intercepted, 40);
        assertEquals(1.0F, intercepted.getHealth());
        assertEquals(6 * 8192, DefenseShield.getPendingBytes(intercepted), "half of the 12 points paid with FE");
        assertEquals("message.brirotro.overkill_intercepted", lastMessage(intercepted));
        // The loop starts at 1 because the hit above used the first of three saves; the third sets
        // the exhausted message.
        for (int save = 1; save < 3; save++) {
            hit(intercepted, 40);
            assertEquals(1.0F, intercepted.getHealth());
        }
        assertEquals("message.brirotro.interception_exhausted", lastMessage(intercepted));
        // With the saves spent, the same hit kills.
        hit(intercepted, 40);
        assertFalse(intercepted.isAlive());
    }

    @Test
    void paidProtectionUpgradesCancelTheirDamageAndAnEmptyBatteryDoesNot() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.bound(65536, BriroTro.FLAME_UPGRADE.get(), BriroTro.PROJECTILE_UPGRADE.get(),
                BriroTro.EXPLOSION_UPGRADE.get(), BriroTro.LAODA_UPGRADE.get(), BriroTro.FROST_UPGRADE.get()).player();
        // Each of the five damage types matches one of the five paid cards, and hurt returning
        // false means the hit was cancelled.
        for (var type : java.util.List.of(DamageTypes.LAVA, DamageTypes.ARROW, DamageTypes.EXPLOSION, DamageTypes.FALL,
                DamageTypes.FREEZE)) {
            assertFalse(player.hurt(damage(type), 4), type.toString());
        }
        assertEquals(20.0F, player.getHealth());
        assertEquals(0, DefenseShield.getPendingBytes(player));
        // Fire and freeze ticks set here must be cleared by a single player tick while the cards
        // are paid.
        player.setRemainingFireTicks(100);
        player.setTicksFrozen(100);
        world.tick(1);
        assertEquals(0, player.getRemainingFireTicks());
        assertEquals(0, player.getTicksFrozen());

        // The same flame card on a 0 FE terminal no longer cancels lava; the 4 points go to the
        // pool instead.
        ServerPlayer unpaid = world.bound(0, BriroTro.FLAME_UPGRADE.get()).player();
        assertTrue(unpaid.hurt(damage(DamageTypes.LAVA), 4));
        assertEquals(4 * 8192, DefenseShield.getPendingBytes(unpaid));
    }

    @Test
    void deathOutsideTheDamagePathIsSavedButANormalDeathStands() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.bound(0).player();
        // Health is set to 0 and the death event is posted directly, with no hurt call; the shield
        // cancels it and leaves 1 health.
        player.setHealth(0.0F);
        LivingDeathEvent death = NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, damage(DamageTypes.GENERIC)));
        assertTrue(death.isCanceled());
        assertEquals(1.0F, player.getHealth());
        assertEquals("message.brirotro.abnormal_death_saved", lastMessage(player));

        ServerPlayer killed = world.bound(0).player();
        // A 100-point hit through hurt overflows the 12-point pool, and this death is not
        // cancelled.
        killed.hurt(damage(DamageTypes.MAGIC), 100);
        assertFalse(killed.isAlive());

        ServerPlayer lasered = world.bound(0, TestWorld.item("ae2:capacity_card")).player();
        // With a capacity card, a laser-type death restores full health and pools 20 points, more
        // than a bare terminal's 12.
        lasered.setHealth(0.0F);
        DamageSource laser = damage(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("draconicevolution", "guardian_laser")));
        assertTrue(NeoForge.EVENT_BUS.post(new LivingDeathEvent(lasered, laser)).isCanceled());
        assertEquals(20.0F, lasered.getHealth());
        assertEquals(20 * 8192, DefenseShield.getPendingBytes(lasered));

        // The hyperdimensional pigmee cancels the hit and saves even a death on the damage path's tick.
        ServerPlayer hyper = world.bound(0, TestWorld.item("ae2lt:hyperdimensional_pigmee_fumo")).player();
        assertFalse(hyper.hurt(damage(DamageTypes.MAGIC), 100));
        // Health is then forced to 0 on the same tick as that hit, before the death event is
        // posted.
        hyper.setHealth(0.0F);
        assertTrue(NeoForge.EVENT_BUS.post(new LivingDeathEvent(hyper, damage(DamageTypes.MAGIC))).isCanceled());
        assertEquals(1.0F, hyper.getHealth());
        assertEquals("message.brirotro.hyper_pigmee_save", lastMessage(hyper));
    }

    @Test
    void playerTickAppliesDarkVisionHpBufferAndSolvingHud() {
        TestWorld world = new TestWorld();
        ServerPlayer dark = world.bound(65536, BriroTro.DARK_UPGRADE.get()).player();
        // forceAddEffect is used so the darkness is present for the tick to remove.
        dark.forceAddEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0), null);
        world.tick(1);
        assertTrue(dark.getData(BriroTro.DARK_VISION_ACTIVE));
        assertNull(dark.getEffect(MobEffects.DARKNESS));

        ServerPlayer buffered = world.bound(65536, TestWorld.item("advanced_ae:hp_buffer_card")).player();
        // Max health reads 40 straight after binding, before any tick.
        assertEquals(40.0F, buffered.getMaxHealth());
        // Three ticks past the grace duration, the MAX_HEALTH attribute reads 20.
        world.tick(3 + TerminalEffectGrace.DURATION_TICKS);
        assertEquals(20.0F, buffered.getAttributeValue(Attributes.MAX_HEALTH));

        ServerPlayer solving = world.bound(0).player();
        assertEquals(SolvingHudState.IDLE, solving.getData(BriroTro.SOLVING_HUD));
        // After a 5-point hit and one tick, the HUD shows 5 * 8192 pending bytes out of a 12 *
        // 8192 capacity, with a countdown running.
        solving.hurt(damage(DamageTypes.MAGIC), 5);
        world.tick(1);
        SolvingHudState hud = solving.getData(BriroTro.SOLVING_HUD);
        assertEquals(5 * 8192, hud.pending());
        assertEquals(12 * 8192, hud.capacity());
        assertNotEquals(0, hud.countdownTicks());
    }

    @Test
    void playerTickKeepsAirUnderWaterAndSyncsPigmeeAndInterventionFlags() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.bound(65536, TestWorld.item("ae2lt:module_water_breathing"),
                TestWorld.item("ae2lt:pigmee_fumo"), TestWorld.item("ae2lt:hyperdimensional_pigmee_fumo"),
                BriroTro.REALITY_INTERVENTION_UPGRADE.get(), BriroTro.INTERFERENCE_RANGE_UPGRADE.get()).player();
        // These flags are already set at bind time, before any tick, and binding draws no FE.
        assertTrue(player.getData(BriroTro.PIGMEE_ON_HEAD));
        assertTrue(player.getData(BriroTro.HYPER_PIGMEE_ON_HEAD));
        assertTrue(player.getData(BriroTro.REALITY_INTERVENTION_READY));
        assertEquals(64, player.getData(BriroTro.REALITY_INTERVENTION_RANGE));
        assertEquals(65536, energy(player));

        // Water at head height with air at 0 makes the water-breathing module refill the air on
        // the next tick, for 1024 FE.
        world.level.setBlockAndUpdate(player.blockPosition().above(), Blocks.WATER.defaultBlockState());
        player.setAirSupply(0);
        world.tick(1);
        assertEquals(player.getMaxAirSupply(), player.getAirSupply());
        assertEquals(65536 - 1024, energy(player));
    }

    @Test
    void darknessIsRefusedWithTheDarkUpgradeAndSlownessWithNoSlow() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.bound(65536, BriroTro.DARK_UPGRADE.get(), BriroTro.NOSLOW_UPGRADE.get()).player();
        // addEffect returns false for a refused effect, and the dark card refuses both darkness
        // and blindness.
        assertFalse(player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0)));
        assertFalse(player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0)));
        assertTrue(player.getData(BriroTro.NOSLOW_ACTIVE));
        assertFalse(player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0)));
        // Resistance is still accepted, so only the listed effects are refused.
        assertTrue(player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0)));
    }

    @Test
    void radiationIsCleansedAndItsDamageCancelledWhileThePaidModuleIsInstalled() {
        TestWorld world = new TestWorld();
        ItemLike module = TestWorld.item("mekanism:module_radiation_shielding_unit");
        ServerPlayer player = world.addPlayer("A");
        // The radiation capability starts at a dose of 5.0 before binding.
        IRadiationEntity radiation = player.getCapability(Capabilities.RADIATION_ENTITY);
        radiation.set(5.0);
        BlockPos pos = new BlockPos(300, 64, 0);
        // A native CPU of 1 << 20 bytes and 16 co-processors at its own position, for the terminal
        // to bind to by right-click instead of world.bound.
        world.nativeCpu(pos, 1 << 20, 16);
        ItemStack terminal = world.terminal(player, 65536, module);
        world.rightClick(player, pos, terminal);
        world.tick(1);
        assertTrue(radiation.getRadiation() < 1.0, "cleansed to the baseline");
        // The single tick takes 32768 + 1024 = 33792 FE of the 65536.
        assertEquals(65536 - 32768 - 1024, new TerminalEnergy(terminal).getEnergyStored());
        DamageSource rad = damage(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("mekanism", "radiation")));
        assertFalse(player.hurt(rad, 2));

        // Without FE, the module no longer stops radiation damage.
        ServerPlayer unpaid = world.bound(0, module).player();
        assertTrue(unpaid.hurt(rad, 2));
    }
}
