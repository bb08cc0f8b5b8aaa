/*
 * Lets the AE2 crafting CPU menu show and cancel a CPU's task through CpuReservations. When a CPU
 * is selected, the mixin remembers it if it is solving or reserved. After each server-side
 * broadcast, a status packet built from that CPU's job status is sent, and a cancel request is
 * passed to that CPU.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.core.network.clientbound.CraftingStatusPacket;
import appeng.menu.AEBaseMenu;
import appeng.menu.me.crafting.CraftingCPUMenu;
import appeng.menu.me.crafting.CraftingStatus;
import appeng.menu.me.crafting.CraftingStatusEntry;

import com.brirotro.brirotro.CpuReservations;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the CPU menu show and cancel the task of a CPU that is solving or reserved. */
@Mixin(value = CraftingCPUMenu.class, remap = false, priority = 1200)
public abstract class SolvingTaskMenuMixin extends AEBaseMenu {
    /**
     * The selected CPU while it is solving or reserved, otherwise null; every hook below checks
     * this field first.
     */
    @Unique private ICraftingCPU aud$task;

    /**
     * Needed only so the class compiles as a subclass of AEBaseMenu; it is not merged into the
     * target.
     */
    protected SolvingTaskMenuMixin(MenuType<?> menuType, int id, Inventory inventory, Object host) {
        super((MenuType) menuType, id, inventory, host);
    }

    @Inject(method = "setCPU", at = @At("HEAD"))
    private void aud$select(ICraftingCPU cpu, CallbackInfo ci) {
        // Reset on every setCPU call, so choosing an ordinary CPU clears it and the menu's own
        // behaviour returns.
        aud$task = CpuReservations.isSolvingTask(cpu) || CpuReservations.reservedTask(cpu) ? cpu : null;
    }

    @Inject(method = "broadcastChanges", at = @At("TAIL"))
    private void aud$status(CallbackInfo ci) {
        // Only the server-side menu sends packets; client copies return at once.
        if (!isServerSide()) return;
        if (aud$task == null) return;
        CraftingJobStatus status = aud$task.getJobStatus();
        // A null status sends CraftingStatus.EMPTY. Otherwise a single entry is built for the
        // crafted key, the same totalItems value fills both item counts, and the entry's other
        // amounts are zero.
        CraftingStatus menuStatus = status == null
                ? CraftingStatus.EMPTY
                : new CraftingStatus(true, status.elapsedTimeNanos(), status.totalItems(), status.totalItems(),
                List.of(new CraftingStatusEntry(0L, status.crafting().what(), 0L, status.totalItems(), 0L)));
        // Sent at TAIL, after the original broadcast, so this status reaches the client after
        // anything the original method sent.
        sendPacketToClient(new CraftingStatusPacket(containerId, menuStatus));
    }

    @Inject(method = "cancelCrafting", at = @At("HEAD"), cancellable = true)
    private void aud$cancel(CallbackInfo ci) {
        // On the client, or with no solving or reserved CPU selected, the original cancelCrafting
        // runs.
        if (!isServerSide()) return;
        if (aud$task != null) {
            aud$task.cancelJob();
            // The original cancel is skipped once the job's own cancelJob has been called.
            ci.cancel();
        }
    }
}
