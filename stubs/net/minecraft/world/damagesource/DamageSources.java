// Stand-in for Minecraft's DamageSources: factory of damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(key);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(key, entity, entity);
    }

    /**
     * Builds a new source on each call; Minecraft caches entity-free sources such as magic.
     */
    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
