/*
 * Handles right-clicks on blocks made with the defense terminal on the server, and binds the held
 * stack to the clicked crafting CPU. A sneak-click on the bound CPU or its cluster unbinds it. A
 * normal click on another bindable CPU releases the old binding, settles pending shield damage and
 * then writes a new CpuBinding stamped with a fresh epoch. Because TerminalBindingState compares
 * each binding's epoch with the player's current one, advancing the epoch makes every earlier
 * binding of that player inactive wherever its stack sits. A CPU reservation must succeed, or the
 * new binding is removed again.
 */
package com.brirotro.brirotro;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = BriroTro.MODID)
public final class TerminalBindingHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TerminalBindingHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Binding state changes only on the server; client-side clicks return without doing
        // anything.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack held = event.getItemStack();
        // Clicks with any other item pass through without being cancelled.
        if (!held.is(BriroTro.DEFENSE_TERMINAL.get())) {
            return;
        }

        var pos = event.getPos();
        var blockEntity = event.getLevel().getBlockEntity(pos);
        CpuAccess cpu = CpuAccess.of(blockEntity);

        if (cpu == null) {
            // Not a crafting CPU; leave normal interaction alone.
            return;
        }

        // A CPU can be bound only while it is formed, active and not destroyed.
        boolean bindable = cpu.formed && cpu.active && !cpu.destroyed;

        // A stale binding on the held stack is cleared. The same CPU block, or any CPU of the
        // same cluster, counts as already bound.
        CpuBinding existing = TerminalBindingState.activeOrClear(player, held);
        boolean sameOwner = existing != null && existing.owner().equals(player.getUUID());
        boolean sameBlock = sameOwner
                && existing.dimension().equals(player.level().dimension())
                && existing.pos().equals(pos);
        // Same block means the same position in the player's current dimension; otherwise any
        // block of the same CPU cluster also counts.
        boolean alreadyBoundHere = sameBlock || (sameOwner && isSameCluster(player, existing, cpu));

        if (player.isShiftKeyDown()) {
            // Shift + right-click on the bound CPU clears the binding; on any other CPU the click
            // is still cancelled.
            if (alreadyBoundHere) {
                // Unbinding removes the component, frees the reservation and then settles damage,
                // the same steps rebinding takes below.
                held.remove(BriroTro.BINDING.get());
                CpuReservations.release(player);
                DefenseShield.settlePendingDamage(
                        player, held, TerminalLimits.hasInterceptionUpgrade(held));
                player.displayClientMessage(Component.translatable(
                        "message.brirotro.unbind_success")
                        .withStyle(ChatFormatting.YELLOW), true);
                LOGGER.info("[{}] {} unbound the AE2 crafting CPU at {}",
                        BriroTro.MODID,
                        player.getName().getString(),
                        pos);
            }
            // The click is cancelled whether or not anything was unbound, so the CPU block's own
            // interaction never runs on a sneak-click.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        if (alreadyBoundHere) {
            // Clicking the already-bound CPU again keeps the binding and logs the CPU details.
            LOGGER.info("[{}]   {}", BriroTro.MODID, cpu.details);
            // This return does not cancel the event, so a normal click on the bound CPU goes on to
            // the block's usual interaction.
            return;
        }

        if (bindable) {
            // Only one terminal may hold an active binding at a time.
            if (existing == null && hasOtherBoundTerminal(player, held)) {
                player.displayClientMessage(Component.translatable(
                        "message.brirotro.already_bound")
                        .withStyle(ChatFormatting.YELLOW), true);
                LOGGER.info("[{}] {} already has a bound terminal, so binding another one was refused",
                        BriroTro.MODID, player.getName().getString());
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }

            // Release the old binding and settle its pending damage before rebinding.
            held.remove(BriroTro.BINDING.get());
            CpuReservations.release(player);
            // Damage is settled before the shield state is cleared, so what was pending under the
            // old binding is still applied.
            int settled = DefenseShield.settlePendingDamage(player, held,
                    TerminalLimits.hasInterceptionUpgrade(held));
            // The new binding starts with a clean shield state.
            DefenseShield.clearPlayerState(player);
            // Settlement can kill the player; in that case the stack stays unbound.
            if (!player.isAlive()) {
                // Lethal settlement stands; a dead player is not bound.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }

            held.set(BriroTro.BINDING.get(),
                    new CpuBinding(player.level().dimension(),
                            pos,
                            player.getUUID(),
                            TerminalBindingState.nextEpoch(player)));
            // If the reservation fails, the stack ends unbound, since its old binding was already
            // removed above.
            if (!CpuReservations.ensure(player, held, cpu, false)) {
                held.remove(BriroTro.BINDING.get());
                player.displayClientMessage(Component.translatable("message.brirotro.cpu_reservation_failed")
                        .withStyle(ChatFormatting.RED), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }

            // A positive settled amount is reported in red instead of the plain success message.
            if (settled > 0) {
                player.displayClientMessage(Component.translatable(
                        "message.brirotro.rebind_settle", settled)
                        .withStyle(ChatFormatting.RED), true);
            } else {
                player.displayClientMessage(Component.translatable("message.brirotro.bind_success")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            LOGGER.info("[{}] {} bound CPU at {} ({})",
                    BriroTro.MODID,
                    player.getName().getString(),
                    pos,
                    cpu.details);
        } else {
            // A CPU that is not formed, is inactive or is destroyed is refused, and the click is
            // still cancelled below.
            player.displayClientMessage(Component.translatable("message.brirotro.bind_failure")
                    .withStyle(ChatFormatting.RED), true);
            LOGGER.info("[{}] {} failed to bind the CPU block at {} ({})",
                    BriroTro.MODID,
                    player.getName().getString(),
                    pos,
                    cpu.details);
        }

        // Both the bind and the refusal cancel the event with SUCCESS, so the block is not also
        // used.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Whether the clicked CPU belongs to the same cluster as the bound CPU.
     *
     * <p>Returns false when the bound CPU is in another dimension or its position is not loaded.
     */
    private static boolean isSameCluster(ServerPlayer player, CpuBinding existing, CpuAccess clicked) {
        // Clusters are compared by reference, so a clicked CPU with no cluster never matches.
        if (clicked.cluster == null || !existing.dimension().equals(player.level().dimension())) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(existing.pos())) {
            return false;
        }
        // The bound position is looked up again on each click instead of relying on anything
        // cached.
        CpuAccess bindable = CpuAccess.of(level.getBlockEntity(existing.pos()), false);
        return bindable != null && bindable.cluster != null && bindable.cluster == clicked.cluster;
    }

    /**
     * Whether a terminal other than the selected stack holds an active binding of this player,
     * in the offhand or main inventory of any online player, or dropped in any level.
     */
    private static boolean hasOtherBoundTerminal(ServerPlayer self, ItemStack selected) {
        Inventory selfInventory = self.getInventory();
        // The search stops at the first match, checking the player's own offhand and main slots
        // before any other player or level.
        if (isOtherBoundTerminal(self, selfInventory.offhand.getFirst(), selected)) return true;
        for (ItemStack stack : selfInventory.items) {
            if (isOtherBoundTerminal(self, stack, selected)) return true;
        }
        // The same self is passed for stacks in other players' inventories, so only this player's
        // bindings with the current epoch count.
        for (ServerPlayer other : self.getServer().getPlayerList().getPlayers()) {
            if (other == self) {
                continue;
            }
            var otherInventory = other.getInventory();
            if (isOtherBoundTerminal(self, otherInventory.offhand.getFirst(), selected)) return true;
            for (ItemStack stack : otherInventory.items) {
                if (isOtherBoundTerminal(self, stack, selected)) return true;
            }
        }
        for (ServerLevel level : self.getServer().getAllLevels()) {
            // Scans every entity in every loaded level for dropped terminals, so its cost grows
            // with the entity count.
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ItemEntity item
                        && isOtherBoundTerminal(self, item.getItem(), selected)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOtherBoundTerminal(ServerPlayer self, ItemStack stack, ItemStack selected) {
        // The stack == selected check compares references: it skips the held stack itself, but not
        // an equal copy of it.
        if (stack.isEmpty() || stack == selected
                || !stack.is(BriroTro.DEFENSE_TERMINAL.get())) {
            return false;
        }
        CpuBinding binding = stack.get(BriroTro.BINDING.get());
        // Active means owned by self and stamped with the player's current epoch; stale bindings
        // are not counted.
        return binding != null && TerminalBindingState.isActive(self, binding);
    }
}
