/*
 * Skips the slime block's step-on handling for a player whose no-slow upgrade is active, so
 * walking on slime does not change that player's movement; other entities are handled as usual.
 */
package com.brirotro.brirotro.mixin;

import com.brirotro.brirotro.NoSlowUpgradeEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps players with the no-slow upgrade from being slowed when walking on slime blocks. */
@Mixin(SlimeBlock.class)
public abstract class SlimeBlockNoSlowMixin {
    @Inject(method = "stepOn", at = @At("HEAD"), cancellable = true)
    private void aud$ignoreStepSlow(Level level, BlockPos pos, BlockState state, Entity entity, CallbackInfo ci) {
        if (entity instanceof Player player && NoSlowUpgradeEffects.isActive(player)) {
            // Cancelling at HEAD skips the whole stepOn body, including its call to the
            // superclass.
            ci.cancel();
        }
    }
}
