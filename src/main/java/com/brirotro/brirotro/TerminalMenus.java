/*
 * Chooses which defense terminal stack a shortcut acts on and opens the solving status screen for
 * it. findTerminalForShortcut picks the stack, and open checks it before building the menu around
 * it. When the stack is not a terminal or its binding is not active, open shows a yellow action
 * bar message and returns false.
 */
package com.brirotro.brirotro;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

final class TerminalMenus {
    private TerminalMenus() {
    }

    static boolean isTerminal(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.DEFENSE_TERMINAL.get());
    }

    /**
     * Checks the main hand, the offhand, the equipped terminal, the bound terminal and then the
     * main inventory slots, returning the first match or ItemStack.EMPTY. A non-empty bound result
     * is returned without the isTerminal test.
     */
    static ItemStack findTerminalForShortcut(ServerPlayer player) {
        var held = player.getMainHandItem();
        if (isTerminal(held)) {
            return held;
        }
        var offhand = player.getOffhandItem();
        if (isTerminal(offhand)) {
            return offhand;
        }
        var equipped = DefenseShield.findEquippedTerminal(player);
        if (isTerminal(equipped)) {
            return equipped;
        }
        var bound = DefenseShield.findBoundTerminal(player);
        if (!bound.isEmpty()) {
            return bound;
        }

        for (var stack : player.getInventory().items) {
            if (isTerminal(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    static boolean open(ServerPlayer player, ItemStack terminal) {
        if (!isTerminal(terminal)) {
            player.displayClientMessage(Component.translatable("message.brirotro.no_terminal")
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }

        // A null result means the terminal is not connected, so no menu opens.
        if (TerminalBindingState.activeOrClear(player, terminal) == null) {
            player.displayClientMessage(Component.translatable("message.brirotro.not_connected")
                    .withStyle(ChatFormatting.YELLOW), true);
            return false;
        }

        // Each opening gets a fresh SimpleContainerData of DATA_SIZE slots for the menu to use.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new SolvingStatusMenu(
                id,
                inv,
                terminal,
                p,
                new SimpleContainerData(SolvingStatusMenu.DATA_SIZE)
        ), Component.translatable("screen.brirotro.solving_status")));
        return true;
    }
}
