/*
 * Covers the terminal's binding life cycle on native AE2 crafting clusters built by TestWorld. A
 * right-click binds or refuses with a chat message, a shift right-click unbinds, and a change of
 * binding settles the damage still pending. A bind reserves part of the cluster's storage and
 * parallel in CpuReservations; logout, server stop, death and unbind each give that reservation
 * back. A binding carries an epoch taken from the player, so a copy of the terminal with an older
 * epoch stops counting once the player rebinds. Every right-click whose event is checked here is
 * canceled, whether it binds, refuses or unbinds.
 */
package com.brirotro.brirotro;

import static com.brirotro.brirotro.TestWorld.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.me.cluster.implementations.CraftingCPUCluster;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class BindingTest {

    @Test
    void rightClickBindsRefusesAndShiftClickUnbindsWithSettlement() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        BlockPos inactive = new BlockPos(10, 64, 0);
        // 1 << 20 B and 16 parallel, switched inactive so the first bind fails and leaves the
        // terminal unbound.
        world.nativeCpu(inactive, 1 << 20, 16).setActive(false);
        ItemStack terminal = world.terminal(player, 0);
        assertTrue(world.rightClick(player, inactive, terminal).isCanceled());
        assertEquals("message.brirotro.bind_failure", lastMessage(player));
        assertNull(terminal.get(BriroTro.BINDING.get()));

        BlockPos pos = new BlockPos(0, 64, 0);
        world.nativeCpu(pos, 1 << 20, 16);
        assertTrue(world.rightClick(player, pos, terminal).isCanceled());
        assertEquals("message.brirotro.bind_success", lastMessage(player));
        // The binding records dimension, CPU position, owner and epoch 1, which is the epoch a
        // player with none stored starts from.
        assertEquals(new CpuBinding(Level.OVERWORLD, pos, player.getUUID(), 1), terminal.get(BriroTro.BINDING.get()));

        BlockPos other = new BlockPos(20, 64, 0);
        world.nativeCpu(other, 1 << 20, 16);
        // A second terminal in slot 0 is refused, even on another CPU, while the first terminal is
        // still bound.
        ItemStack second = new ItemStack(BriroTro.DEFENSE_TERMINAL.get());
        player.getInventory().items.set(0, second);
        assertTrue(world.rightClick(player, other, second).isCanceled());
        assertEquals("message.brirotro.already_bound", lastMessage(player));
        assertNull(second.get(BriroTro.BINDING.get()));

        // The 5 points go into the pending pool, and 11 ticks pass before the unbind.
        player.hurt(player.damageSources().magic(), 5);
        world.tick(11);
        player.setShiftKeyDown(true);
        // Unbinding settles the 5 absorbed points: pending is cleared and health ends at 20 − 5 =
        // 15.
        assertTrue(world.rightClick(player, pos, terminal).isCanceled());
        assertNull(terminal.get(BriroTro.BINDING.get()));
        assertEquals(0, DefenseShield.getPendingBytes(player));
        assertEquals(15.0F, player.getHealth());
        assertEquals("message.brirotro.unbind_success", lastMessage(player));
    }

    @Test
    void bindingReservesTheClusterAndLogoutReleases() {
        TestWorld world = new TestWorld();
        BlockPos pos = new BlockPos(0, 64, 40);
        // Sized so the claim lands exactly on both caps, 96 KiB and 12 parallel.
        CraftingCPUCluster cluster = world.nativeCpu(pos, 128 * 1024, 16);
        world.rightClick(world.player, pos, world.terminal(world.player, 0));
        // 64 KiB lossless + half of the 64 KiB above it; 8 threads + half of 8.
        assertEquals(128 * 1024 - 96 * 1024, CpuReservations.remainingStorage(cluster, CpuReservations.raw(cluster::getAvailableStorage)));
        assertEquals(4, CpuReservations.remainingParallel(cluster, CpuReservations.raw(cluster::getCoProcessors)));

        ServerPlayer alex = world.addPlayer("Alex");
        ItemStack alexTerminal = world.terminal(alex, 0);
        world.rightClick(alex, pos, alexTerminal);
        // A second player on the same cluster is refused with the reservation message and left
        // unbound while the first claim stands.
        assertEquals("message.brirotro.cpu_reservation_failed", lastMessage(alex));
        assertNull(alexTerminal.get(BriroTro.BINDING.get()));

        // Removing the player from the list, as on logout, frees the whole claim at once.
        world.server.getPlayerList().removePlayer(world.player);
        assertEquals(128 * 1024, CpuReservations.remainingStorage(cluster, CpuReservations.raw(cluster::getAvailableStorage)));
        world.rightClick(alex, pos, alexTerminal);
        assertEquals("message.brirotro.bind_success", lastMessage(alex));
        // Stopping the server drops Alex's claim too: the 4 already free plus his 12 gives all 16.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(world.server));
        assertEquals(4 + 12, CpuReservations.remainingParallel(cluster, CpuReservations.raw(cluster::getCoProcessors)));
    }

    @Test
    void deathAndUnbindReleaseTheReservation() {
        TestWorld world = new TestWorld();
        BlockPos pos = new BlockPos(0, 64, 160);
        CraftingCPUCluster cluster = world.nativeCpu(pos, 128 * 1024, 16);
        java.util.function.LongSupplier free = () ->
                CpuReservations.remainingStorage(cluster, CpuReservations.raw(cluster::getAvailableStorage));
        world.rightClick(world.player, pos, world.terminal(world.player, 0));
        // 131072 − 98304 = 32768 B left after the claim.
        assertEquals(32 * 1024, free.getAsLong());
        // 100 points kill the player, and the death alone gives the reservation back.
        world.player.hurt(world.player.damageSources().magic(), 100);
        assertFalse(world.player.isAlive());
        assertEquals(128 * 1024, free.getAsLong());

        ServerPlayer alex = world.addPlayer("Alex");
        ItemStack terminal = world.terminal(alex, 0);
        // Alex can claim once the dead player's share is back, and his shift right-click below
        // frees it again.
        world.rightClick(alex, pos, terminal);
        assertEquals(32 * 1024, free.getAsLong());
        alex.setShiftKeyDown(true);
        world.rightClick(alex, pos, terminal);
        assertEquals(128 * 1024, free.getAsLong());
    }

    @Test
    void curiosTerminalProtectsLikeTheOffhandOne() {
        TestWorld world = new TestWorld();
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 64, 80), 1 << 20, 16, 0);
        // Emptying the offhand leaves the Curios charm slot as the only place the terminal sits.
        world.player.getInventory().offhand.set(0, ItemStack.EMPTY);
        CuriosApi.createCuriosInventory(world.player).setStack("charm", 0, terminal);
        world.player.hurt(world.player.damageSources().magic(), 5);
        // Full health and 5 × 8192 pending bytes show that a terminal in the charm slot absorbs
        // the hit.
        assertEquals(20.0F, world.player.getHealth());
        assertEquals(5 * 8192, DefenseShield.getPendingBytes(world.player));
    }

    @Test
    void rebindSettlesAndItsNewEpochDeactivatesCopiesAndLegacyEpochMigrates() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        // A stored epoch of 4 moves onto the new binding as 5, and the key is removed from
        // persistent data.
        player.getPersistentData().putInt("brirotro:bind_epoch", 4);
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 64, 120), 1 << 20, 16, 0);
        assertEquals(5, terminal.get(BriroTro.BINDING.get()).epoch());
        assertFalse(player.getPersistentData().contains("brirotro:bind_epoch", 3));
        // The copy keeps epoch 5 and sits in inventory slot 1.
        ItemStack copy = terminal.copy();
        player.getInventory().items.set(1, copy);

        player.hurt(player.damageSources().magic(), 5);
        world.tick(11);
        BlockPos pos = new BlockPos(30, 64, 120);
        world.nativeCpu(pos, 1 << 20, 16);
        // Rebinding to another CPU first settles the 5 pending points onto health, then raises the
        // epoch to 6.
        world.rightClick(player, pos, terminal);
        assertEquals("message.brirotro.rebind_settle[5]", lastMessage(player));
        assertEquals(15.0F, player.getHealth());
        assertEquals(6, terminal.get(BriroTro.BINDING.get()).epoch());

        // With the offhand emptied, the epoch-5 copy is not found as a bound terminal and has lost
        // its binding.
        player.getInventory().offhand.set(0, ItemStack.EMPTY);
        assertTrue(DefenseShield.findBoundTerminal(player).isEmpty());
        assertNull(copy.get(BriroTro.BINDING.get()));
    }
}
