// Stand-in for Minecraft's Snowball: a snowball projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends Entity {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
}
