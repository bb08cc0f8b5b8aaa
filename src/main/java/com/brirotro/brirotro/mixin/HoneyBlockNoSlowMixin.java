/*
 * Replaces honey-block sliding for a player with an active no-slow upgrade, keeping the player's
 * horizontal motion and setting a fixed slow fall instead of the vanilla slide handling.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.NoSlowUpgradeEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets players with the no-slow upgrade keep their horizontal speed on honey blocks. */
@Mixin(HoneyBlock.class)
public abstract class HoneyBlockNoSlowMixin {
    @Inject(method = "doSlideMovement", at = @At("HEAD"), cancellable = true)
    private void aud$retainHorizontal(Entity entity, CallbackInfo ci) {
        if (entity instanceof Player player && NoSlowUpgradeEffects.isActive(player)) {
            Vec3 v = entity.getDeltaMovement();
            // Only the vertical component is replaced, for example (0.3, -0.2, 0.1) becomes (0.3,
            // -0.05, 0.1).
            entity.setDeltaMovement(v.x, -0.05, v.z);
            // Fall distance is cleared on each slide call, so sliding down a honey wall does not
            // build up fall damage.
            entity.resetFallDistance();
            // Cancelling skips the rest of doSlideMovement, so no vanilla slide change is applied
            // on top.
            ci.cancel();
        }
    }
}
