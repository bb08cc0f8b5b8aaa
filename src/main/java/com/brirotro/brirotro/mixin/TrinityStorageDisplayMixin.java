/*
 * Adjusts the crafting status of a Trinity data core so that the shown cpu storage is the
 * remaining amount from CpuReservations, not the raw figure the block entity computed.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.CpuReservations;
import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.menu.trinity.TrinityDataCoreCraftingStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        value = TrinityDataCoreBlockEntity.class,
        remap = false)
public abstract class TrinityStorageDisplayMixin {
    @Inject(method = "getCraftingStatus", at = @At("RETURN"), cancellable = true)
    private void aud$displayStorage(CallbackInfoReturnable<TrinityDataCoreCraftingStatus> cir) {
        TrinityDataCoreCraftingStatus status = cir.getReturnValue();
        long storage = CpuReservations.trinityRemainingStorage(
                this,
                status.cpuStorageBytes());
        // When the value is unchanged, the original status object is returned untouched.
        if (storage == status.cpuStorageBytes()) {
            return;
        }

        // Copies every other field, replacing only the storage byte count.
        cir.setReturnValue(new TrinityDataCoreCraftingStatus(
                status.target(),
                status.busyCpuCount(),
                status.cpuPartitionCount(),
                status.busyCpuPartitionCount(),
                storage,
                status.cpuCoProcessors()));
    }
}
