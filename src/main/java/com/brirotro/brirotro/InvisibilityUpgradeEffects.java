/*
 * On each server player tick, decides whether optical invisibility is paid for this tick and
 * records that in OPTICAL_POWERED, and while roll stealth is active clears every mob within 128
 * blocks that targets the player. A highest-priority target-change listener then cancels new
 * targets: always under roll, and under optical only beyond half the mob's follow range. When a
 * roll-upgrade player deals damage, a deadline in overworld game time switches roll stealth off;
 * rollLogActive checks and clears that deadline, and logout drops both entries.
 */
package com.brirotro.brirotro;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Effects of the invisibility and roll upgrades. Attacking breaks the roll upgrade's stealth for
 * {@link #ROLL_SUPPRESSION_TICKS} ticks.
 */
@EventBusSubscriber(modid = BriroTro.MOD_ID, bus = EventBusSubscriber.Bus.GAME)
public final class InvisibilityUpgradeEffects {
    // Ticks the roll upgrade's stealth stays broken after an attack.
    private static final int ROLL_SUPPRESSION_TICKS = 160;
    /**
     * UUIDs whose optical invisibility was paid for on their latest tick; read by onTargetChange
     * and opticalPowered.
     */
    private static final Set<UUID> OPTICAL_POWERED = ConcurrentHashMap.newKeySet();
    /**
     * Deadline as overworld game time, so it reads the same whichever dimension the player is in.
     */
    private static final Map<UUID, Long> ROLL_SUPPRESSED_UNTIL = new ConcurrentHashMap<>();

    private InvisibilityUpgradeEffects() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) {
            ItemStack terminal = DefenseShield.findEffectiveTerminal(player, DefenseShield.getPendingBytes(player) > 0);
            // With both upgrades, roll wins and optical is not charged; spend comes last, so
            // energy is drawn only when every other condition holds.
            boolean powered = !terminal.isEmpty()
                    && TerminalLimits.hasInvisibilityUpgrade(terminal)
                    && !TerminalLimits.hasRollUpgrade(terminal)
                    && new TerminalEnergy(terminal, DefenseShield.terminalHeat(player, terminal))
                            .spend(TerminalLimits.OPTICAL_INVISIBILITY_FE_PER_TICK);
            if (powered) {
                OPTICAL_POWERED.add(player.getUUID());
            } else {
                OPTICAL_POWERED.remove(player.getUUID());
            }

            if (rollLogActive(player)) {
                // Existing targets are cleared here each tick; new ones are stopped in
                // onTargetChange.
                player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128.0D),
                        mob -> mob.getTarget() == player).forEach(mob -> mob.setTarget(null));
            }
            return;
        }

        OPTICAL_POWERED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        OPTICAL_POWERED.remove(event.getEntity().getUUID());
        ROLL_SUPPRESSED_UNTIL.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob
                && event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
                && shouldBlockTarget(rollLogActive(player),
                OPTICAL_POWERED.contains(player.getUUID()),
                mob.distanceToSqr(player),
                mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.5D)) {
            event.setCanceled(true);
        }
    }

    /**
     * Compares squared values: with follow range 32 the half is 16, so under optical a mob 20
     * blocks away (400 > 256) is blocked and one 10 blocks away (100) is not. Roll blocks at any
     * distance.
     */
    static boolean shouldBlockTarget(boolean rollActive, boolean opticalActive,
                                     double distanceSqr, double halfFollowRange) {
        return rollActive
                || opticalActive && distanceSqr > halfFollowRange * halfFollowRange;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDamage(LivingDamageEvent.Pre event) {
        // Only positive damage dealt breaks the roll upgrade's stealth for a while.
        if (event.getNewDamage() <= 0.0F || RealityInterventionHandler.isRealityDamage()) {
            return;
        }

        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && event.getEntity() != attacker) {
            ItemStack terminal = DefenseShield.findBoundTerminal(attacker);
            if (terminal.isEmpty() || !TerminalLimits.hasRollUpgrade(terminal)) {
                return;
            }

            // Each hit overwrites the deadline with now plus 160, rather than adding to what was
            // left.
            ROLL_SUPPRESSED_UNTIL.put(
                    attacker.getUUID(),
                    attacker.getServer().overworld().getGameTime() + ROLL_SUPPRESSION_TICKS
            );
        }
    }

    static boolean opticalPowered(ServerPlayer player) {
        return OPTICAL_POWERED.contains(player.getUUID());
    }

    /**
     * Clears any deadline when the roll upgrade is gone, so an old suppression does not return
     * with it. With no entry the default 0 means stealth is active at once; otherwise it resumes
     * once game time reaches the deadline.
     */
    static boolean rollLogActive(ServerPlayer player) {
        ItemStack terminal = DefenseShield.findBoundTerminal(player);
        if (terminal.isEmpty() || !TerminalLimits.hasRollUpgrade(terminal)) {
            ROLL_SUPPRESSED_UNTIL.remove(player.getUUID());
            return false;
        }

        long until = ROLL_SUPPRESSED_UNTIL.getOrDefault(player.getUUID(), 0L);
        if (player.getServer().overworld().getGameTime() >= until) {
            ROLL_SUPPRESSED_UNTIL.remove(player.getUUID());
            return true;
        }
        return false;
    }

}
