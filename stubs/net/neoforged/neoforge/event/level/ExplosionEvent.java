// Stand-in for NeoForge's ExplosionEvent: Detonate carries the entities an explosion is about to affect.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Detonate extends ExplosionEvent {
        /**
         * Only the entity list is carried here, whereas NeoForge's Detonate also gives the
         * explosion and its affected blocks.
         */
        private final List<Entity> affectedEntities;

        public Detonate(Level level, List<Entity> affectedEntities) {
            super(level);
            this.affectedEntities = affectedEntities;
        }

        public List<Entity> getAffectedEntities() {
            return affectedEntities;
        }
    }
}
