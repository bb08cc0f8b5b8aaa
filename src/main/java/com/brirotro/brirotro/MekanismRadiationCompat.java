/*
 * Charges a terminal's energy each server tick to shield a player from Mekanism radiation, and
 * resets the player's stored radiation to baseline the first time it runs for that player in a
 * tick. STATES holds one record per player with the tick, the terminal stack and the amount
 * already paid. Several shields calling protect in the same tick therefore share one cleanse and
 * one payment. clear drops the record.
 */
package com.brirotro.brirotro;

import java.util.Map;
import java.util.WeakHashMap;

import mekanism.api.radiation.IRadiationManager;
import mekanism.api.radiation.capability.IRadiationEntity;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Radiation shield backed by Mekanism's {@link IRadiationEntity} capability.
 */
final class MekanismRadiationCompat {
	/**
	 * Weak keys let an entry go once its player object is no longer referenced; clear removes it
	 * sooner.
	 */
	private static final Map<ServerPlayer, ShieldState> STATES = new WeakHashMap<>();

	private MekanismRadiationCompat() {
	}

	/** Protects once per player/tick. Other shields in the same tick reuse the result. */
	static boolean protect(ServerPlayer player, ItemStack terminal, long heat, boolean radiationHazard) {
		IRadiationManager manager = IRadiationManager.INSTANCE;
		boolean exposed = manager.isRadiationEnabled()
				&& (radiationHazard || manager.getRadiationLevel(player) > manager.baselineRadiation());
		int cost = radiationCost(exposed);
		long tick = player.serverLevel().getGameTime();
		ShieldState state = STATES.get(player);
		// The stack is compared by identity, so a different stack object, even an equal one,
		// starts a fresh state and another cleanse.
		if (state == null || state.tick() != tick || state.terminal() != terminal) {
			cleanseRadiation(player, new TerminalEnergy(terminal, heat), manager.baselineRadiation());
			state = new ShieldState(tick, terminal, 0, true);
		}
		// A failed payment earlier in the same tick stays failed, and there is no retry until the
		// next tick.
		if (!state.active()) {
			return false;
		}
		// Only the shortfall is drawn: if an earlier caller this tick paid the idle cost and this
		// caller is exposed, just exposed minus idle is spent, and the recorded amount becomes the
		// larger of the two.
		int missing = Math.max(0, cost - state.paidBaseFe());
		if (missing > 0) {
			TerminalEnergy battery = new TerminalEnergy(terminal, heat);
			if (!battery.spend(missing)) {
				STATES.put(player, new ShieldState(tick, terminal, state.paidBaseFe(), false));
				return false;
			}
		}
		STATES.put(player, new ShieldState(tick, terminal, Math.max(cost, state.paidBaseFe()), true));
		return true;
	}

	private static void cleanseRadiation(ServerPlayer player, TerminalEnergy battery, double baseline) {
		IRadiationEntity radiation = player.getCapability(Capabilities.RADIATION_ENTITY);
		if (radiation == null || radiation.getRadiation() <= baseline) {
			return;
		}
		// The product is formed in long before dividing by 100, so a large capacity times the
		// percent cannot overflow int; a capacity too small to give at least 1 FE skips the
		// cleanse.
		int cost = (int) (battery.getMaxEnergyStored() * (long) TerminalLimits.RADIATION_CLEANSE_FE_PERCENT / 100L);
		if (cost > 0 && battery.spend(cost)) {
			radiation.set(baseline);
		}
	}

	static int radiationCost(boolean exposed) {
		return exposed ? TerminalLimits.RADIATION_EXPOSED_FE_PER_TICK : TerminalLimits.RADIATION_IDLE_FE_PER_TICK;
	}

	static void clear(ServerPlayer player) {
		STATES.remove(player);
	}

	private record ShieldState(long tick, ItemStack terminal, int paidBaseFe, boolean active) {
	}
}
