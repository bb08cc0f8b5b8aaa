// Stand-in for Minecraft's AbstractHorse: a mob that can be tamed.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Concrete and a direct Mob subclass here, unlike Minecraft, where AbstractHorse is abstract and
 * extends Animal.
 */
public class AbstractHorse extends Mob {
    private boolean tamed;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }
}
