/*
 * After the big crafting service's submit method returns, a successful submission releases the CPU
 * reservations held for that service's controller through CpuReservations.
 */
package com.brirotro.brirotro.mixin;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.brirotro.brirotro.CpuReservations;
import com.moakiee.ae2lt.blockentity.TianshuSupercomputerControllerBlockEntity;
import com.moakiee.thunderbolt.core.crafting.big.BigCraftingPlanner;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.crafting.big.BigCraftingService", remap = false)
public abstract class LightningBigReservationMixin {
    /**
     * The controller block entity whose reservation is released.
     */
    @Shadow @Final private TianshuSupercomputerControllerBlockEntity host;

    @Inject(method = "submit", at = @At("RETURN"))
    private void aud$yield(AEKey output, BigInteger units, BigCraftingPlanner.Result<AEKey> result,
                           IActionSource source, CallbackInfoReturnable<Boolean> cir) {
        // A false result leaves any reservation in place.
        if (cir.getReturnValue()) CpuReservations.releaseForLightningBigOrder(host);
    }
}
