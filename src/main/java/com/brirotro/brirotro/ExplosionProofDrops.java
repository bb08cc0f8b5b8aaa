/*
 * Hooks explosion detonation on the game bus and edits the affected-entity list before the
 * explosion is applied to it.
 */
package com.brirotro.brirotro;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Removes dropped explosion-proof upgrade cards from what an explosion affects.
 */
@EventBusSubscriber(modid = BriroTro.MOD_ID, bus = EventBusSubscriber.Bus.GAME)
public final class ExplosionProofDrops {
    private ExplosionProofDrops() {
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Only dropped item entities are filtered, matched by item type; an entity removed from
        // this list is not hurt or pushed by the blast.
        event.getAffectedEntities().removeIf(entity ->
                entity instanceof ItemEntity item
                        && item.getItem().is(BriroTro.EXPLOSION_UPGRADE.get()));
    }
}
