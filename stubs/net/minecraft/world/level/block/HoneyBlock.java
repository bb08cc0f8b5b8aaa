// Stand-in for Minecraft's HoneyBlock: entities sliding down its side are slowed.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class HoneyBlock extends Block {
    public void doSlideMovement(Entity entity) {
        Vec3 v = entity.getDeltaMovement();
        entity.setDeltaMovement(v.x * 0.2D, Math.max(v.y, -0.05D), v.z * 0.2D);
        entity.resetFallDistance();
    }
}
