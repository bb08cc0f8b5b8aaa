/*
 * Plays the TAB_KILL UI sound once for each watched entity that dies on the client, where the
 * watched entities are the active target plus the player's committed reality-intervention targets.
 * Each tick rebuilds this tick's watched ids and stores their entities in a shared map. It then
 * checks every mapped entity for death, and finally prunes the map and the played set down to this
 * tick's ids. All state is dropped when the level changes or the player is missing, dead or
 * spectating.
 */
package com.brirotro.brirotro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class ClientTargetLockSounds
{
    private static final Map<UUID, Entity> TRACKED = new HashMap<>();
    private static final Set<UUID> PLAYED = new HashSet<>();
    private static Level trackedLevel;

    private ClientTargetLockSounds()
    {
    }

    static void tick(Minecraft minecraft, Entity activeTarget)
    {
        // The level is compared by identity, so any new level object, including null, wipes
        // entries from the old one. The reset also repeats every tick while the player is
        // unusable.
        if (trackedLevel != minecraft.level
                || minecraft.player == null
                || !minecraft.player.isAlive()
                || minecraft.player.isSpectator())
        {
            TRACKED.clear();
            PLAYED.clear();
            trackedLevel = minecraft.level;
        }
        if (minecraft.level == null
                || minecraft.player == null
                || !minecraft.player.isAlive()
                || minecraft.player.isSpectator())
        {
            return;
        }
        // Holds only the ids watched this tick, and it drives the pruning at the end.
        var tracked = new HashSet<UUID>();
        if (activeTarget != null && activeTarget.level() == minecraft.level)
        {
            tracked.add(activeTarget.getUUID());
            TRACKED.put(activeTarget.getUUID(), activeTarget);
        }
        RealityInterventionHudState committed = minecraft.player.getData(BriroTro.REALITY_INTERVENTION_TARGETS);
        for (var entityId : committed.entityIds())
        {
            var entity = minecraft.level.getEntity(entityId);
            if (entity != null)
            {
                tracked.add(entity.getUUID());
                TRACKED.put(entity.getUUID(), entity);
            }
        }
        // This loop runs before pruning, so an entity that was watched last tick but vanished from
        // the target or committed list this tick is still checked once, which catches deaths that
        // drop it from those lists.
        for (var entity : TRACKED.values())
        {
            var killed = entity.getRemovalReason() == Entity.RemovalReason.KILLED
                    || (!entity.isRemoved() && !entity.isAlive());
            // PLAYED.add returns false for an id already sounded, so a death plays only once while
            // that id stays watched.
            if (entity.level() == minecraft.level && killed && PLAYED.add(entity.getUUID()))
            {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        BriroTro.TAB_KILL.get(), 1.0F));
            }
        }
        TRACKED.keySet().retainAll(tracked);
        PLAYED.retainAll(tracked);
    }
}
