/*
 * Tops up a terminal item's FE from the ME grid it is accessing. `charge` asks the TerminalEnergy
 * wrapper how much it can accept, extracts up to that much FE from grid storage on the player's
 * behalf, then inserts what was extracted.
 */
package com.brirotro.brirotro;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class AppliedFluxCompat {
    private AppliedFluxCompat() {}

    /**
     * Charges the terminal with FE extracted from the accessed ME grid.
     */
    static void charge(ServerPlayer player, ItemStack stack, IGrid grid) {
        if (grid == null)
            return;
        var battery = new TerminalEnergy(stack);
        // A simulated insert of Integer.MAX_VALUE returns the free capacity, which bounds the
        // extraction to an int.
        int needed = battery.receiveEnergy(Integer.MAX_VALUE, true);
        if (needed <= 0)
            return;
        long extracted = grid.getStorageService().getInventory().extract(
                FluxKey.of(EnergyType.FE), needed, Actionable.MODULATE,
                IActionSource.ofPlayer(player));
        // The amount is clamped to needed before the cast, so the int conversion cannot overflow;
        // a failed extraction inserts nothing.
        if (extracted > 0)
            battery.receiveEnergy((int) Math.min(extracted, needed), false);
    }
}
