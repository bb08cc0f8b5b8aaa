// Stand-in for Minecraft's MagmaCube: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly here, unlike Minecraft, where MagmaCube is a Slime subtype.
 */
public class MagmaCube extends Mob implements Enemy {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }
}
