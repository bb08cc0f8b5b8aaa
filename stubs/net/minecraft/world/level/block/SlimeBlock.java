// Stand-in for Minecraft's SlimeBlock: stepping on it slows horizontal movement.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SlimeBlock extends Block {
    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        Vec3 v = entity.getDeltaMovement();
        // Always 0.4 here; Minecraft checks sneaking and vertical speed.
        entity.setDeltaMovement(v.x * 0.4D, v.y, v.z * 0.4D);
    }
}
