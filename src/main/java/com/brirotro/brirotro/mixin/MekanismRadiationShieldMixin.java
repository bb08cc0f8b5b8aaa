/*
 * Consults DefenseShield before Mekanism's radiation capability for an entity acts, cancelling a
 * positive dose or a whole radiation update when the entity is protected.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.DefenseShield;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The defense shield blocks both radiation build-up and radiation effect updates.
 */
@Pseudo
@Mixin(targets = "mekanism.common.lib.radiation.capability.RadiationEntity", remap = false)
public abstract class MekanismRadiationShieldMixin {
    /**
     * The living entity whose radiation this capability tracks, used for the shield checks.
     */
    @Shadow @Final private LivingEntity entity;

    @Inject(method = "radiate(D)V", at = @At("HEAD"), cancellable = true)
    private void aud$shieldDose(double magnitude, CallbackInfo ci) {
        // Only positive doses are blocked; a zero or negative magnitude reaches radiate even when
        // shielded. This hook passes true as the second argument, while the update hook passes
        // false.
        if (magnitude > 0.0D && DefenseShield.isRadiationProtected(entity, true)) {
            ci.cancel();
        }
    }

    @Inject(method = "update()V", at = @At("HEAD"), cancellable = true)
    private void aud$shieldEffects(CallbackInfo ci) {
        // When protected, the whole update call is skipped.
        if (DefenseShield.isRadiationProtected(entity, false)) {
            ci.cancel();
        }
    }
}
