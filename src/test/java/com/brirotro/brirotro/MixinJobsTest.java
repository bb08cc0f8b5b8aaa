package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.network.clientbound.CraftingStatusPacket;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.menu.me.crafting.CraftingCPUMenu;
import mekanism.common.lib.radiation.capability.RadiationEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;
import org.junit.jupiter.api.Test;
import stubhost.mixin.MixinBoot;

/** The jobs that run through the mod's mixins, applied by the host at boot (J19, J13, J24, J20). */
class MixinJobsTest {
    private final TestWorld w = new TestWorld();

    static String lastMessage(ServerPlayer player) {
        return player.clientMessages.getLast().message().getString();
    }

    static ICraftingPlan plan(long bytes) {
        return new ICraftingPlan() {
            @Override
            public GenericStack finalOutput() {
                return new GenericStack(AEItemKey.of(BriroTro.DEFENSE_PROCESSOR.get()), 1);
            }

            @Override
            public long bytes() {
                return bytes;
            }
        };
    }

    /** A fresh native CPU of 1 MiB and 16 threads bound by the player, with a 2-point hit pending. */
    private CraftingCPUCluster boundWithPool(ServerPlayer player, BlockPos pos, ItemLike... cards) {
        CraftingCPUCluster cluster = w.nativeCpu(pos, 1_048_576, 16);
        w.rightClick(player, pos, w.terminal(player, 10_000_000, cards));
        player.hurt(player.damageSources().magic(), 2);
        assertEquals(2 * 8192, DefenseShield.getPendingBytes(player));
        return cluster;
    }

    @Test
    void ae2SeesTheTerminalTaskOnItsCpus() {
        assertEquals(List.of(), MixinBoot.ERRORS);
        CraftingCPUCluster cluster = boundWithPool(w.player, new BlockPos(900, 64, 0));
        // The terminal claims 98304 B and 12 co-processors of the cluster.
        assertEquals(1_048_576 - 98_304, cluster.getAvailableStorage());
        assertEquals(16 - 12, cluster.getCoProcessors());
        assertTrue(cluster.isBusy());
        assertEquals("gui.brirotro.cpu_solving_task", cluster.getName().getString());
        assertEquals(2 * 8192, cluster.getJobStatus().totalItems());
        var grid = cluster.getGrid();
        assertEquals(CraftingSubmitResult.CPU_BUSY, cluster.submitJob(grid, plan(1), null, null));
        assertEquals(CraftingSubmitResult.CPU_BUSY, cluster.craftingLogic.trySubmitJob(grid, plan(1), null, null));
        assertFalse(cluster.craftingLogic.hasJob());

        cluster.cancelJob();
        w.tick(1);
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(w.player));
        assertFalse(CpuReservations.reservedTask(cluster));
        assertEquals(CraftingSubmitResult.SUCCESS, cluster.submitJob(grid, plan(4096), null, null));
        assertEquals(4096, CpuReservations.knownJobBytes(cluster));
    }

    @Test
    void noSlowClimbsFasterKeepsHoneySpeedSkipsSlimeAndWaterPush() {
        boundWithPool(w.player, new BlockPos(910, 64, 0), BriroTro.NOSLOW_UPGRADE.get());
        ServerPlayer plain = w.addPlayer("Plain");
        w.tick(1);
        assertTrue(NoSlowUpgradeEffects.isActive(w.player));
        FluidType water = NeoForgeMod.WATER_TYPE.value();
        FluidType lava = new FluidType();
        for (ServerPlayer player : List.of(w.player, plain)) {
            boolean active = player == w.player;
            player.climbing = true;
            player.travel(new Vec3(0, 1, 0));
            assertEquals(active ? 0.4 : 0.2, player.getDeltaMovement().y);

            player.setDeltaMovement(new Vec3(1, 0.3, 1));
            player.fallDistance = 5;
            new HoneyBlock().doSlideMovement(player);
            assertEquals(active ? new Vec3(1, -0.05, 1) : new Vec3(0.2, 0.3, 0.2), player.getDeltaMovement());
            assertEquals(0, player.fallDistance);

            player.setDeltaMovement(new Vec3(1, 0, 1));
            new SlimeBlock().stepOn(w.level, new BlockPos(910, 63, 0), null, player);
            assertEquals(active ? 1 : 0.4, player.getDeltaMovement().x);

            assertEquals(!active, player.isPushedByFluid(water));
            assertTrue(player.isPushedByFluid(lava));
        }
    }

    @Test
    void radiationShieldDropsDosesAndUpdates() {
        // An exposed dose costs 102400 FE a tick, past the bare terminal's 65536 FE.
        var energy = TestWorld.item("ae2:energy_card");
        boundWithPool(w.player, new BlockPos(920, 64, 0), TestWorld.item("mekanism:module_radiation_shielding_unit"),
                energy, energy, energy, energy, TestWorld.item("megacells:greater_energy_card"));
        ServerPlayer plain = w.addPlayer("Plain");
        w.tick(1);
        for (ServerPlayer player : List.of(w.player, plain)) {
            boolean shielded = player == w.player;
            var radiation = new RadiationEntity(player);
            double baseline = radiation.getRadiation();
            radiation.radiate(5);
            radiation.update();
            assertEquals(shielded ? baseline : baseline + 5, radiation.getRadiation());
            assertEquals(shielded ? 0 : 1, radiation.getSicknessUpdates());
        }
    }
}
