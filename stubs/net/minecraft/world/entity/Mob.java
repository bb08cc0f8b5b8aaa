// Stand-in for Minecraft's Mob: a living entity with a target, changed through LivingChangeTargetEvent.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Unlike Minecraft's abstract Mob, this class is concrete.
 */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }
}
