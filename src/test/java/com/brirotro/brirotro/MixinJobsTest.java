/*
 * Checks crafting-CPU and movement behaviour that only holds once the mod's mixins are applied at
 * boot. Most cases build one kind of CPU, bind a 10,000,000 FE terminal to it by right-click and
 * take a 2-point hit. The CPU must then show a busy solving task holding 98304 B and 12
 * co-processors, report the 2 * 8192 pending bytes as its job size, and refuse or shrink other
 * jobs. Cancelling that task, where a case tests it, fails the reservation, seen as a message
 * after the next tick. Two cases compare a bound player with a plain one for the no-slow and
 * radiation cards.
 */
package com.brirotro.brirotro;

import static com.brirotro.brirotro.TestWorld.lastMessage;
import static com.brirotro.brirotro.TestWorld.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.core.network.clientbound.CraftingStatusPacket;
import appeng.block.crafting.CraftingUnitBlock;
import appeng.block.crafting.CraftingUnitType;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;
import appeng.menu.me.crafting.CraftingCPUMenu;
import cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationNetworkCluster;
import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.planning.plan.TrinityCraftingPlan;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuProfile;
import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCPU;
import com.moakiee.ae2lt.logic.tianshu.CpuInternalCoreProfile;
import com.moakiee.thunderbolt.core.crafting.big.BigCraftingPlanner;
import mekanism.common.lib.radiation.capability.RadiationEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;
import org.junit.jupiter.api.Test;
import stubhost.mixin.MixinBoot;

/** The jobs that run through the mod's mixins, applied by the host at boot (J19, J13, J24, J20). */
class MixinJobsTest {
    /**
     * One plain block state, shared by the block entities that need a state but no particular
     * block.
     */
    private static final BlockState STATE = new Block().defaultBlockState();
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * world.
     */
    private final TestWorld w = new TestWorld();



    /** Binds the player's terminal with the cards at pos and takes a 2-point hit into the pool. */
    private void bindAndHit(ServerPlayer player, BlockPos pos, ItemLike... cards) {
        // Binding must succeed before the hit, or the pool check below has no terminal to fill.
        w.rightClick(player, pos, w.terminal(player, 10_000_000, cards));
        assertEquals("message.brirotro.bind_success", lastMessage(player));
        // A 2-point magic hit fills the pool with 2 * 8192 = 16384 bytes, the job size the CPUs
        // later report.
        player.hurt(player.damageSources().magic(), 2);
        assertEquals(2 * 8192, DefenseShield.getPendingBytes(player));
    }

    /** A fresh native CPU of 1 MiB and 16 threads, bound with a pending pool; the terminal claims 98304 B and 12. */
    private CraftingCPUCluster boundWithPool(ServerPlayer player, BlockPos pos, ItemLike... cards) {
        CraftingCPUCluster cluster = w.nativeCpu(pos, 1_048_576, 16);
        bindAndHit(player, pos, cards);
        return cluster;
    }

    @Test
    void ae2SeesTheTerminalTaskOnItsCpus() {
        // An empty list confirms the boot applied the mixins without errors before anything else
        // is checked.
        assertEquals(List.of(), MixinBoot.ERRORS);
        CraftingCPUCluster cluster = boundWithPool(w.player, new BlockPos(900, 64, 0));
        // The terminal claims 98304 B and 12 co-processors of the cluster.
        assertEquals(1_048_576 - 98_304, cluster.getAvailableStorage());
        // That leaves 950272 B and 4 co-processors for other jobs.
        assertEquals(16 - 12, cluster.getCoProcessors());
        assertTrue(cluster.isBusy());
        assertEquals("gui.brirotro.cpu_solving_task", cluster.getName().getString());
        assertEquals(2 * 8192, cluster.getJobStatus().totalItems());
        var grid = cluster.getGrid();
        // Both the cluster and its crafting logic refuse a job while the task holds the CPU, and
        // the refused submit leaves no job behind.
        assertEquals(CraftingSubmitResult.CPU_BUSY, cluster.submitJob(grid, plan(1), null, null));
        assertEquals(CraftingSubmitResult.CPU_BUSY, cluster.craftingLogic.trySubmitJob(grid, plan(1), null, null));
        assertFalse(cluster.craftingLogic.hasJob());

        // Cancelling the solving task drops the reservation, and the failure message appears only
        // after the next tick.
        cluster.cancelJob();
        w.tick(1);
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(w.player));
        assertFalse(CpuReservations.reservedTask(cluster));
        // With the reservation gone, the CPU accepts a 4096 B job and records its size.
        assertEquals(CraftingSubmitResult.SUCCESS, cluster.submitJob(grid, plan(4096), null, null));
        assertEquals(4096, CpuReservations.knownJobBytes(cluster));
    }

    @Test
    void craftingServiceAndCpuMenuShowTheSolvingTaskOfAnAdvancedAeCluster() {
        Grid grid = new Grid();
        BlockPos pos = new BlockPos(930, 64, 0);
        var cluster = new AdvCraftingCPUCluster();
        cluster.setAvailableStorage(200_000);
        cluster.setCoProcessors(16);
        cluster.setActive(true);
        cluster.setGrid(grid);
        // The formed block entity at pos links the cluster, so the right-click finds it.
        var block = new AdvCraftingBlockEntity(pos, new CraftingUnitBlock(new CraftingUnitType(0, 0)).defaultBlockState());
        block.setCluster(cluster);
        block.setFormed(true);
        w.level.setBlockEntity(block);
        bindAndHit(w.player, pos);
        // J20: the quantum computer reports what the terminal's claim leaves.
        assertEquals(200_000 - 98_304, cluster.getAvailableStorage());
        assertEquals(16 - 12, cluster.getCoProcessors());

        // The solving task is found among the grid's crafting CPUs by isSolvingTask, and the
        // service must count it as one of its own.
        var service = (CraftingService) grid.getCraftingService();
        var task = service.getCpus().stream().filter(CpuReservations::isSolvingTask).findFirst().orElseThrow();
        assertTrue(service.hasCpu(task));
        // The menu has no player connection; broadcastChanges stores the status packet in
        // sentPackets, whose last entry is read below.
        var menu = new CraftingCPUMenu(null, 7, w.player.getInventory(), null);
        menu.setCPU(task);
        menu.broadcastChanges();
        assertEquals(2 * 8192, ((CraftingStatusPacket) menu.sentPackets.getLast()).status().startItemCount());
        // Cancelling from the menu releases the reservation the same way cancelJob does.
        menu.cancelCrafting();
        w.tick(1);
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(w.player));
    }

    @Test
    void noSlowClimbsFasterKeepsHoneySpeedSkipsSlimeAndWaterPush() {
        // w.player gets the no-slow card; the plain player has no terminal, so each check compares
        // the two.
        boundWithPool(w.player, new BlockPos(910, 64, 0), BriroTro.NOSLOW_UPGRADE.get());
        ServerPlayer plain = w.addPlayer("Plain");
        w.tick(1);
        assertTrue(NoSlowUpgradeEffects.isActive(w.player));
        FluidType water = NeoForgeMod.WATER_TYPE.value();
        FluidType lava = new FluidType();
        for (ServerPlayer player : List.of(w.player, plain)) {
            boolean active = player == w.player;
            player.climbing = true;
            // Climbing up moves the card holder at 0.4 a tick against 0.2 for the plain player.
            player.travel(new Vec3(0, 1, 0));
            assertEquals(active ? 0.4 : 0.2, player.getDeltaMovement().y);

            player.setDeltaMovement(new Vec3(1, 0.3, 1));
            player.fallDistance = 5;
            // On honey the card holder keeps horizontal speed 1 and slides at -0.05, while the
            // plain player is slowed to 0.2 and keeps 0.3 upward; both lose their fall distance.
            new HoneyBlock().doSlideMovement(player);
            assertEquals(active ? new Vec3(1, -0.05, 1) : new Vec3(0.2, 0.3, 0.2), player.getDeltaMovement());
            assertEquals(0, player.fallDistance);

            player.setDeltaMovement(new Vec3(1, 0, 1));
            // A slime step cuts the plain player's x speed from 1 to 0.4 but leaves the card
            // holder's at 1.
            new SlimeBlock().stepOn(w.level, new BlockPos(910, 63, 0), null, player);
            assertEquals(active ? 1 : 0.4, player.getDeltaMovement().x);

            // Water stops pushing the card holder, while lava, a plain FluidType, still pushes
            // both.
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
            // The baseline is read first, so the check does not depend on the starting dose.
            var radiation = new RadiationEntity(player);
            double baseline = radiation.getRadiation();
            radiation.radiate(5);
            radiation.update();
            // The shielded player's dose stays at the baseline with no sickness update, while the
            // plain one gains 5 and one update.
            assertEquals(shielded ? baseline : baseline + 5, radiation.getRadiation());
            assertEquals(shielded ? 0 : 1, radiation.getSicknessUpdates());
        }
    }

    @Test
    void neoEcoPoolTakesTheClaimAndRefusesWhatNoLongerFits() {
        Grid grid = new Grid();
        // The node is a lambda that only returns the grid.
        IGridNode node = () -> grid;
        var network = new NEComputationNetworkCluster();
        var cluster = new NEComputationCluster();
        cluster.setTotalStorage(200_000);
        cluster.setOwnMaxThreads(16);
        cluster.setNode(node);
        cluster.setActive(true);
        network.addMember(cluster);
        BlockPos pos = new BlockPos(940, 64, 0);
        // A threading core added to the cluster and formed at pos, so the right-click binds to it.
        var core = new ECOComputationThreadingCoreBlockEntity(pos, STATE, 2);
        cluster.addThreadingCore(core);
        core.setFormed(true);
        w.level.setBlockEntity(core);
        bindAndHit(w.player, pos);
        // 200000 - 98304 = 101696 B and 4 pooled threads remain.
        assertEquals(200_000 - 98_304, cluster.getAvailableStorage());
        assertEquals(16 - 12, cluster.getPooledParallelism());
        // A CPU built on the cluster reports the 16384 pending bytes as its job.
        assertEquals(2 * 8192, new ECOCraftingCPU(cluster, null).getJobStatus().totalItems());
        // 150000 B is more than the 101696 B left.
        assertEquals(CraftingSubmitResult.CPU_TOO_SMALL, cluster.trySpawnLocalJob(grid, plan(150_000), null, null));

        // The network's pool, less the claim once, takes a 60000 B job.
        assertEquals(CraftingSubmitResult.SUCCESS, network.submitJob(grid, plan(60_000), null, null));
        // A big order's plan leaves the tracked storage and is counted as untracked instead.
        ECOCraftingCPU job = core.getCpus().getFirst();
        assertTrue(cluster.replaceBigOrderPlan(job, plan(50_000)));
        // After the replacement, 200000 - 50000 - 98304 = 51696 B remain.
        assertEquals(200_000 - 50_000 - 98_304, cluster.getAvailableStorage());
        // 120000 B exceeds the 101696 B the claim leaves, so this replacement returns false.
        assertFalse(cluster.replaceBigOrderPlan(job, plan(120_000)));
        // The second slot is the terminal's task.
        assertEquals(CraftingSubmitResult.CPU_BUSY, cluster.trySpawnLocalJob(grid, plan(1), null, null));
        // Spawning directly on the core also yields no CPU.
        assertNull(core.spawn(plan(1)));
        // The network's 60000 B no longer fits in the 51696 B left.
        assertEquals(CraftingSubmitResult.CPU_TOO_SMALL, network.submitJob(grid, plan(60_000), null, null));
    }

    @Test
    void lightningPoolTakesTheClaimUntilABigOrderReleasesIt() {
        Grid grid = new Grid();
        BlockPos pos = new BlockPos(950, 64, 0);
        var controller = new TianshuSupercomputerControllerBlockEntity(pos, STATE);
        controller.setCoreProfile(new CpuInternalCoreProfile(200_000, 4, 2, "core"));
        controller.setFormed(true);
        controller.setCpuActive(true);
        controller.setGrid(grid);
        w.level.setBlockEntity(controller);
        bindAndHit(w.player, pos);
        var pool = controller.getTimeWheelCraftingCpuPool();
        // The pool's storage drops by the claim to 101696 B.
        assertEquals(200_000 - 98_304, pool.getAvailableStorage());
        assertEquals(4, pool.getCoProcessors());
        assertEquals(2 * 8192, pool.getJobStatus().totalItems());
        // A fresh time-wheel CPU on the controller reports the same pending bytes as the pool.
        assertEquals(2 * 8192, new TimeWheelCraftingCPU(controller, 4).getJobStatus().totalItems());
        // 150000 B does not fit in 101696 B, while the 1000 B job below does.
        assertEquals(CraftingSubmitResult.CPU_TOO_SMALL, pool.submitJob(grid, plan(150_000), null, null));
        assertEquals(CraftingSubmitResult.SUCCESS, pool.submitJob(grid, plan(1_000), null, null));
        var cpu = pool.getActiveCpus().getFirst();
        // The active CPU records the job as 1000 external bytes and runs 4 + 1 = 5 dispatches a
        // tick.
        assertEquals(1_000, CpuReservations.knownExternalJobBytes(cpu, true));
        assertEquals(4 + 1, cpu.getSuccessfulDispatchesPerTick());

        // Steve's claim holds all 4 co-processors of this core, which is not a maximum core.
        ServerPlayer alex = w.addPlayer("Alex");
        // A second terminal on the same controller fails with the reservation message.
        w.rightClick(alex, pos, w.terminal(alex, 10_000_000));
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(alex));

        var output = AEItemKey.of(BriroTro.DEFENSE_PROCESSOR.get());
        // Submitting a big-crafting order of ten processors clears every reservation on the pool.
        assertTrue(controller.bigCrafting().submit(output, BigInteger.TEN, new BigCraftingPlanner.Result<>(output), null));
        assertFalse(CpuReservations.hasReservations(pool));
    }

    /** A formed, active Trinity core of 200000 B and 16 co-processors with the partitions, on the grid at pos. */
    private TrinityDataCoreBlockEntity trinityCore(Grid grid, BlockPos pos, int partitions) {
        var core = new TrinityDataCoreBlockEntity(pos, STATE,
                new TrinityDataCoreCpuProfile(TrinityCpuStorageCapacity.finite(200_000), 16, partitions, true));
        core.setStructureFormed(true);
        core.setCpuStructureFormed(true);
        core.setGrid(grid);
        w.level.setBlockEntity(core);
        return core;
    }

    @Test
    void trinityCoreBindsAndItsSolvingVirtualCpuStandsForTheTask() {
        Grid grid = new Grid();
        BlockPos pos = new BlockPos(960, 64, 0);
        var core = trinityCore(grid, pos, 2);
        bindAndHit(w.player, pos);
        var runtime = core.getCraftingRuntime();
        // The first published CPU is the virtual task standing for the terminal's claim.
        var task = runtime.getPublishedCpus().getFirst();
        assertTrue(task.isBusy());
        // It can neither be released nor take a job, and submitting to it returns CPU_BUSY.
        assertFalse(task.isReleasable());
        assertFalse(task.canAcceptJob());
        assertEquals(CraftingSubmitResult.CPU_BUSY, task.submitJob(grid, plan(1), null, null));
        assertEquals("gui.brirotro.cpu_solving_task", task.getName().getString());
        assertEquals(2 * 8192, task.getJobStatus().totalItems());

        // A worker on the second partition: replanning keeps the larger size, the save the physical capacity.
        assertEquals(CraftingSubmitResult.SUCCESS, runtime.submitJob(grid, plan(1_000), null, null));
        var worker = runtime.getPublishedCpus().getLast();
        // Replanning goes to 5000 B and then to 10 B, and the known size stays at 5000.
        worker.getLogic().advanceTrinityReplanning(new TrinityCraftingPlan(5_000), 1);
        worker.getLogic().advanceTrinityReplanning(new TrinityCraftingPlan(10), 2);
        assertEquals(5_000, CpuReservations.knownExternalJobBytes(worker, true));
        // raw reads the capacity without the claim; the reported capacity is that value less
        // 98304, while the saved tag keeps the physical value.
        long physical = CpuReservations.raw(worker::storageCapacity).toAe2Long();
        assertEquals(physical - 98_304, worker.storageCapacity().toAe2Long());
        assertEquals(physical, runtime.writeToTag().getInt("worker_storage_" + worker.number()));

        // Cancelling every job also cancels the task, so the reservation fails after a tick.
        runtime.cancelAllJobs();
        w.tick(1);
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(w.player));
    }

    @Test
    void trinityWorkersJobsTogetherLeaveTooLittleStorageForTheTerminal() {
        Grid grid = new Grid();
        BlockPos pos = new BlockPos(970, 64, 0);
        var core = trinityCore(grid, pos, 3);
        // Both jobs are placed before any terminal binds.
        assertEquals(CraftingSubmitResult.SUCCESS, core.getCraftingRuntime().submitJob(grid, plan(60_000), null, null));
        assertEquals(CraftingSubmitResult.SUCCESS, core.getCraftingRuntime().submitJob(grid, plan(50_000), null, null));
        // 200000 B less the two jobs' 110000 B leaves less than the terminal's 98304 B.
        w.rightClick(w.player, pos, w.terminal(w.player, 10_000_000));
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(w.player));
    }
}
