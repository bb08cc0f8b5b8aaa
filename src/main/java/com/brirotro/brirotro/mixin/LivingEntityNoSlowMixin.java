/*
 * Replaces the climbing speed used when a player travels on a climbable block with the value from
 * NoSlowUpgradeEffects, leaving other entities unchanged.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.NoSlowUpgradeEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Gives climbing players the climb speed of the no-slow upgrade. Vanilla uses the constant 0.2. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityNoSlowMixin {
    /**
     * ordinal = 0 picks only the first 0.2 constant in travel; later uses of the same value are
     * not touched.
     */
    @ModifyConstant(method = "travel", constant = @Constant(doubleValue = 0.2D, ordinal = 0))
    private double aud$climbSpeed(double original) {
        // The cast through Object is needed because the compiler sees this as the mixin class, not
        // a LivingEntity.
        return (Object) this instanceof Player player && player.onClimbable()
                ? NoSlowUpgradeEffects.climbSpeed(player)
                : original;
    }
}
