/*
 * Makes water stop pushing a player whose no-slow upgrade is active, by answering the NeoForge
 * entity fluid-push check before its default logic runs; other entities and other fluids get the
 * default answer.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.NoSlowUpgradeEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.extensions.IEntityExtension;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps flowing water from pushing players with the no-slow upgrade. */
@Mixin(value = IEntityExtension.class, remap = false)
public interface EntityNoSlowFluidMixin {
    /**
     * Gives the injected default method access to the entity it is called on.
     */
    @Shadow
    Entity self();

    @Inject(method = "isPushedByFluid(Lnet/neoforged/neoforge/fluids/FluidType;)Z", at = @At("HEAD"), cancellable = true)
    private void aud$waterPush(FluidType type, CallbackInfoReturnable<Boolean> cir) {
        // The fluid type is compared by identity with the registered water type, so lava and other
        // fluids still push the player.
        if (self() instanceof Player player && NoSlowUpgradeEffects.isActive(player) && type == NeoForgeMod.WATER_TYPE.value()) {
            cir.setReturnValue(false);
        }
    }
}
