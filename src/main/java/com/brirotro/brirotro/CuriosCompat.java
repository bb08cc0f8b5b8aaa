/*
 * Finds the first defense terminal in the player's Curios slots, returning an empty stack when
 * none is equipped or the player has no Curios inventory.
 */
package com.brirotro.brirotro;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

final class CuriosCompat {
    private CuriosCompat() {
    }

    static ItemStack findEquippedTerminal(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.findFirstCurio(
                        BriroTro.DEFENSE_TERMINAL.get()))
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }
}
