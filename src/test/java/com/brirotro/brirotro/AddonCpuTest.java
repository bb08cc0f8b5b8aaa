/*
 * Drives terminal binding against five add-on CPU kinds. Each kind is built from stub block
 * entities placed in a TestWorld: a right-click binds, a magic hit fills the pending pool, and a
 * few ticks start solving. Each test then reads CpuReservations to check how much storage and
 * parallel the terminal claimed on that CPU's pool, and which refusals come before a successful
 * bind. Every bind goes through click or bindHitSolve, so every claim checked below follows a
 * bind_success message. JUnit makes a new instance per test, so grid and w are fresh each time and
 * tasksFor(grid) counts only that test's tasks.
 */
package com.brirotro.brirotro;

import static com.brirotro.brirotro.TestWorld.lastMessage;
import static com.brirotro.brirotro.TestWorld.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.block.crafting.CraftingUnitBlock;
import appeng.block.crafting.CraftingUnitType;
import appeng.me.Grid;
import cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationNetworkCluster;
import com.atir.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.atir.molecularmanipulator.integration.ae2.OmniCraftingServiceBridge;
import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.capacity.TrinityCpuStorageCapacity;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuProfile;
import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.ae2lt.blockentity.TianshuSupercomputerPortBlockEntity;
import com.moakiee.ae2lt.logic.tianshu.CpuInternalCoreProfile;
import com.moakiee.thunderbolt.core.crafting.big.BigCraftingPlanner;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;
import org.junit.jupiter.api.Test;

/**
 * J20: the other add-ons' CPUs through binding (right-click), a hit and server ticks. Terminal
 * storage counts 1:1 up to 65536 B, then at half rate up to its cap of 98304 B (e.g. 120000 B
 * gives 92768 B); parallel likewise 8, then half rate to 12.
 */
class AddonCpuTest {
    /**
     * A plain block state handed to block-entity constructors that need one; no test here reads it
     * back.
     */
    private static final BlockState STATE = new Block().defaultBlockState();
    private final TestWorld w = new TestWorld();
    /**
     * The tests hand this grid to clusters, cores and nodes, then count the reservation tasks
     * listed against it.
     */
    private final Grid grid = new Grid();

    /**
     * Gives the player a new terminal and right-clicks pos with it. The resulting chat message is
     * left for the caller to check, because some calls are meant to be refused.
     */
    private ItemStack click(ServerPlayer player, BlockPos pos) {
        ItemStack terminal = w.terminal(player, 1_000_000);
        w.rightClick(player, pos, terminal);
        return terminal;
    }


    /** Binds at pos, takes a 2-point hit into the pool and solves for a few ticks. */
    private ItemStack bindHitSolve(ServerPlayer player, BlockPos pos) {
        ItemStack terminal = click(player, pos);
        assertEquals("message.brirotro.bind_success", lastMessage(player));
        // Health stays at 20 because both points are absorbed, each adding 8192 bytes to the
        // pending pool.
        player.hurt(player.damageSources().magic(), 2);
        assertEquals(20, player.getHealth());
        assertEquals(2 * 8192, DefenseShield.getPendingBytes(player));
        // Three ticks let solving start but not finish, so pending must lie strictly between 0 and
        // 16384.
        w.tick(3);
        int pending = DefenseShield.getPendingBytes(player);
        assertTrue(pending > 0 && pending < 2 * 8192, "solving " + pending);
        return terminal;
    }


    @Test
    void advancedAeQuantumComputer() {
        var cluster = new AdvCraftingCPUCluster();
        cluster.setAvailableStorage(100_000);
        cluster.setCoProcessors(64);
        cluster.setActive(true);
        cluster.setGrid(grid);
        // The running CPU holds 20000 B, which the terminal adds to the 100000 B free when it
        // reads the cluster's size.
        cluster.getActiveCPUs().add(new AdvCraftingCPU(20_000));
        BlockPos pos = new BlockPos(10, 64, 0);
        var block = new AdvCraftingBlockEntity(pos, new CraftingUnitBlock(new CraftingUnitType(0, 0)).defaultBlockState());
        block.setCluster(cluster);
        block.setFormed(true);
        w.level.setBlockEntity(block);

        bindHitSolve(w.player, pos);
        // 100000 + the job's 20000 = 120000 B read, reserved as 92768 B on the cluster's pool.
        assertEquals(100_000 - 92_768, CpuReservations.remainingStorage(cluster, 100_000));
        assertTrue(CpuReservations.pooledSolving(cluster));
        // A second solving terminal on the same quantum computer still gets a task slot.
        cluster.setAvailableStorage(300_000);
        bindHitSolve(w.addPlayer("Alex"), pos);
        assertEquals(2, CpuReservations.tasksFor(grid).size());
    }

    @Test
    void neoEcoComputationCluster() {
        // Every member reports the same grid through this node lambda.
        IGridNode node = () -> grid;
        var network = new NEComputationNetworkCluster();
        var a = new NEComputationCluster();
        var b = new NEComputationCluster();
        var single = new NEComputationCluster();
        // Each member offers 100000 B and 12 threads, so the two-member network pools 200000 B and
        // 24 threads.
        for (var member : new NEComputationCluster[] {a, b, single}) {
            member.setTotalStorage(100_000);
            member.setOwnMaxThreads(12);
            member.setNode(node);
        }
        network.addMember(a);
        network.addMember(b);
        // Only a and single are active; b stays inactive, so a core that belongs to b refuses
        // binding.
        a.setActive(true);
        single.setActive(true);
        BlockPos posA = new BlockPos(20, 64, 0);
        BlockPos posB = new BlockPos(21, 64, 0);
        BlockPos loose = new BlockPos(22, 64, 0);
        BlockPos posSingle = new BlockPos(23, 64, 0);
        var coreA = new ECOComputationThreadingCoreBlockEntity(posA, STATE, 1);
        var coreB = new ECOComputationThreadingCoreBlockEntity(posB, STATE, 2);
        // Added to the active member a but left unformed below, so its block still refuses
        // binding.
        var unformed = new ECOComputationThreadingCoreBlockEntity(loose, STATE, 0);
        var coreSingle = new ECOComputationThreadingCoreBlockEntity(posSingle, STATE, 1);
        a.addThreadingCore(coreA);
        a.addThreadingCore(unformed);
        b.addThreadingCore(coreB);
        single.addThreadingCore(coreSingle);
        for (var core : new ECOComputationThreadingCoreBlockEntity[] {coreA, coreB, unformed, coreSingle}) {
            core.setFormed(core != unformed);
            w.level.setBlockEntity(core);
        }

        click(w.player, posB);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "inactive member");
        click(w.player, loose);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "unformed block");

        ServerPlayer alex = w.addPlayer("Alex");
        // Alex binds first but is never hit, so his claim has no running task when the first
        // player arrives.
        click(alex, posA);
        assertEquals("message.brirotro.bind_success", lastMessage(alex));
        bindHitSolve(w.player, posA);
        // Pooled 200000 B / 24 threads, reserved as 98304 B / 12 on the network's pool; Alex's
        // claim is gone since Steve's task took the only free slot (b is inactive).
        assertEquals(200_000 - 98_304, CpuReservations.remainingStorage(a, 200_000));
        // Parallel: 24 threads give 8 + 16 / 2 = 16, capped at 12, which leaves 12 of 24 free.
        assertEquals(12, CpuReservations.remainingParallel(a, 24));
        assertTrue(CpuReservations.hasReservations(network));
        // The solving state also shows on b, the inactive member that shares a's network.
        assertTrue(CpuReservations.ecoSolving(b));
        // With no free slot, Alex's pending pool cannot take a task: the hit is not absorbed.
        alex.hurt(alex.damageSources().magic(), 2);
        assertEquals(18, alex.getHealth());
        assertEquals(0, DefenseShield.getPendingBytes(alex));

        // Without a network the subsystem itself is the pool.
        click(w.addPlayer("Bob"), posSingle);
        assertTrue(CpuReservations.hasReservations(single));
    }

    @Test
    void ae2LightningTianshu() {
        var controller = new TianshuSupercomputerControllerBlockEntity(new BlockPos(30, 64, 0), STATE);
        // The core offers 2 × 10^18 B and 4 parallel.
        controller.setCoreProfile(new CpuInternalCoreProfile(2_000_000_000_000_000_000L, 4, 2, "core"));
        controller.setFormed(true);
        controller.setCpuActive(true);
        controller.setGrid(grid);
        BlockPos portPos = new BlockPos(30, 65, 0);
        var port = new TianshuSupercomputerPortBlockEntity(portPos, STATE);
        // The port only stores the controller's position; binding at the port reaches the
        // controller's pool.
        port.setControllerPos(controller.getBlockPos());
        w.level.setBlockEntity(controller);
        w.level.setBlockEntity(port);

        ItemStack terminal = bindHitSolve(w.player, portPos);
        var pool = controller.getTimeWheelCraftingCpuPool();
        assertTrue(CpuReservations.pooledSolving(pool));
        // The core above 10^18 B counts as unlimited parallel: the terminal's cap of 12, not 4.
        assertEquals(12, CpuReservations.tasksFor(grid).iterator().next().getCoProcessors());

        // A big crafting job of ten processors on the controller makes the next tick drop the
        // terminal's reservations, while the binding and its message stay in place.
        var service = controller.bigCrafting();
        var output = AEItemKey.of(BriroTro.DEFENSE_PROCESSOR.get());
        assertTrue(service.submit(output, BigInteger.TEN, new BigCraftingPlanner.Result<>(output), null));
        w.tick(1);
        assertFalse(CpuReservations.hasReservations(controller));
        assertEquals("message.brirotro.bind_success", lastMessage(w.player));
        assertNotNull(terminal.get(BriroTro.BINDING.get()));
        // After the big job finishes, one tick restores the pooled solving task.
        service.finish();
        w.tick(1);
        assertTrue(CpuReservations.pooledSolving(pool));

        // An infinite pool offers its total minus its active jobs' known bytes.
        pool.setInfiniteStorage(true);
        // An empty plan is enough to occupy a CPU; recordJob then gives it 5 × 10^17 known bytes.
        pool.submitJob(grid, plan(0), null, null);
        CpuReservations.recordJob(pool.getActiveCpus().getFirst(), 500_000_000_000_000_000L);
        // 2 × 10^18 − 5 × 10^17 = 1.5 × 10^18, less the terminal's capped 98304 B claim; the
        // figure passed in is 0, and the total comes from the pool.
        assertEquals(1_500_000_000_000_000_000L - 98_304, CpuReservations.remainingStorage(pool, 0));
    }

    @Test
    void dataEnergisticsTrinityCore() {
        BlockPos pos = new BlockPos(40, 64, 0);
        var core = new TrinityDataCoreBlockEntity(pos, STATE,
                new TrinityDataCoreCpuProfile(TrinityCpuStorageCapacity.finite(50_000), 8, 2, true));
        core.setStructureFormed(true);
        w.level.setBlockEntity(core);

        click(w.player, pos);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "CPU structure unformed");
        core.setCpuStructureFormed(true);
        click(w.player, pos);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "no route");
        // Binding succeeds only once a grid is set, so the CPU-structure flag and a route are both
        // checked before a claim.
        core.setGrid(grid);
        bindHitSolve(w.player, pos);
        assertTrue(CpuReservations.pooledSolving(core));
    }

    @Test
    void omniSequenceCore() {
        // The grid's crafting service is the bridge, so it lists the lanes that the core creates.
        grid.setCraftingService(new OmniCraftingServiceBridge(grid));
        IGridNode node = () -> grid;
        IManagedGridNode mainNode = () -> node;
        BlockPos pos = new BlockPos(50, 64, 0);
        var core = new OmniComputationCoreBlockEntity(pos, STATE);
        // All of the core's lanes share 100000 B and 64 parallel.
        core.setStorageBytes(100_000);
        core.setParallelismLimit(64);
        core.setMainNode(mainNode);
        w.level.setBlockEntity(core);
        // A lane already running a job of 10000 known bytes.
        var busy = core.getOrCreateIdleCpu((OmniCraftingServiceBridge) grid.getCraftingService());
        busy.submitJob(grid, plan(0), null, null);
        CpuReservations.recordJob(busy, 10_000);

        core.setNetworkOnline(true);
        click(w.player, pos);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "unformed");
        core.setStructureFormed(true);
        core.setNetworkOnline(false);
        click(w.player, pos);
        assertEquals("message.brirotro.bind_failure", lastMessage(w.player), "offline");
        core.setStructureFormed(false);
        // A single-block core passes the formed check even with the structure flag off, provided
        // it is online.
        core.setSingleBlock(true);
        core.setNetworkOnline(true);

        bindHitSolve(w.player, pos);
        assertTrue(CpuReservations.pooledSolving(core));
        // The task is a new idle lane, listed by the grid's bridge.
        assertEquals(2, core.allCpus().size());
        var lane = core.allCpus().get(1);
        assertTrue(CpuReservations.reservedTask(lane));
        assertTrue(grid.getCraftingService().getCpus().contains(lane));
        // 100000 B minus the busy lane's 10000, minus the terminal's 82768 B claim.
        assertEquals(100_000 - 10_000 - 82_768, CpuReservations.remainingStorage(busy, 0));
        // A second solving terminal gets a lane of its own, not the first one's busy lane.
        core.setStorageBytes(300_000);
        bindHitSolve(w.addPlayer("Alex"), pos);
        assertEquals(3, core.allCpus().size());
    }
}
