/*
 * Cancels movement slowdown for a server player whose effective terminal has the no-slow upgrade
 * and can pay its per-tick energy. Each pre-tick decides a flag, stores it in the player's
 * NOSLOW_ACTIVE data, strips any slowness effect, and then adds or removes transient speed and
 * efficiency modifiers. The effect event handler and climbSpeed read that stored flag, so they
 * follow the most recent tick's decision.
 */
package com.brirotro.brirotro;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.GAME)
public final class NoSlowUpgradeEffects {
	/**
	 * The three cancel ids are recognised by isOwnModifier and skipped when penalties are summed,
	 * so a cancellation is not counted against itself on the next tick.
	 */
	private static final ResourceLocation CANCEL_ADD = id("cancel_negative_add");
	private static final ResourceLocation CANCEL_MULTIPLY_BASE = id("cancel_negative_multiply_base");
	private static final ResourceLocation CANCEL_MULTIPLY_TOTAL = id("cancel_negative_multiply_total");
	private static final ResourceLocation MOVEMENT_EFFICIENCY = id("movement_efficiency");

	private NoSlowUpgradeEffects() {
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Pre event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		boolean active = false;
		// A dead player, an empty terminal, a missing upgrade or a failed payment all leave the
		// flag false, which strips every modifier this class adds.
		if (player.isAlive()) {
			ItemStack terminal = DefenseShield.findEffectiveTerminal(
					player, DefenseShield.getPendingBytes(player) > 0);
			active = !terminal.isEmpty()
					&& TerminalLimits.hasNoSlowUpgrade(terminal)
					&& new TerminalEnergy(terminal, DefenseShield.terminalHeat(player, terminal))
							.spend(TerminalLimits.NOSLOW_FE_PER_TICK);
		}
		player.setData(BriroTro.NOSLOW_ACTIVE, active);
		if (active) {
			player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		}
		updateAttributes(player, active);
	}

	/**
	 * Runs at the highest priority and blocks slowness from being applied while the stored flag is
	 * on; the tick handler only has to clear effects already present.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEffectApplicable(MobEffectEvent.Applicable event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& isActive(player)
				&& event.getEffectInstance().getEffect().is(MobEffects.MOVEMENT_SLOWDOWN)) {
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
		}
	}

	public static boolean isActive(Player player) {
		return player.getData(BriroTro.NOSLOW_ACTIVE);
	}

	private static void updateAttributes(Player player, boolean active) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance efficiency = player.getAttribute(Attributes.MOVEMENT_EFFICIENCY);
		if (speed == null || efficiency == null) {
			return;
		}
		if (!active) {
			speed.removeModifier(CANCEL_ADD);
			speed.removeModifier(CANCEL_MULTIPLY_BASE);
			speed.removeModifier(CANCEL_MULTIPLY_TOTAL);
			efficiency.removeModifier(MOVEMENT_EFFICIENCY);
			return;
		}
		// Cancel exactly the negative speed modifiers that exist rather than setting
		// movement speed directly, so positive modifiers stay untouched.
		double add = 0.0;
		double multipliedBase = 0.0;
		double multipliedTotalFactor = 1.0;
		// Additive and base-multiplied penalties are summed, while total-multiplied ones are
		// folded into one factor: penalties of -0.5 and -0.2 give 0.5 × 0.8 = 0.4.
		for (AttributeModifier modifier : speed.getModifiers()) {
			if (isOwnModifier(modifier) || modifier.amount() >= 0.0) {
				continue;
			}
			switch (modifier.operation()) {
				case ADD_VALUE -> add += modifier.amount();
				case ADD_MULTIPLIED_BASE -> multipliedBase += modifier.amount();
				case ADD_MULTIPLIED_TOTAL -> multipliedTotalFactor *= 1.0 + modifier.amount();
			}
		}
		updateCancellation(speed, CANCEL_ADD, AttributeModifier.Operation.ADD_VALUE, -add);
		updateCancellation(speed, CANCEL_MULTIPLY_BASE,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE, -multipliedBase);
		// Inverting the factor restores speed: a factor of 0.4 needs a multiplier of 1/0.4 − 1 =
		// 1.5, since 0.4 × 2.5 = 1. A factor of zero or less, from a penalty of -1 or lower,
		// cannot be undone by multiplying and gets no cancellation.
		double totalCancellation = multipliedTotalFactor > 0.0 && multipliedTotalFactor < 1.0
				? (1.0 / multipliedTotalFactor) - 1.0 : 0.0;
		updateCancellation(speed, CANCEL_MULTIPLY_TOTAL,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, totalCancellation);
		// Neutralize any movement-efficiency penalty while noslow is active.
		efficiency.addOrUpdateTransientModifier(new AttributeModifier(
				MOVEMENT_EFFICIENCY, 1.0, AttributeModifier.Operation.ADD_VALUE));
	}

	private static void updateCancellation(AttributeInstance attribute, ResourceLocation id,
			AttributeModifier.Operation operation, double amount) {
		// Zero, negative or near-zero amounts remove the modifier instead of leaving a modifier
		// that does nothing.
		if (amount > 1.0e-9) {
			attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
		} else {
			attribute.removeModifier(id);
		}
	}

	private static boolean isOwnModifier(AttributeModifier modifier) {
		return modifier.id().equals(CANCEL_ADD)
				|| modifier.id().equals(CANCEL_MULTIPLY_BASE)
				|| modifier.id().equals(CANCEL_MULTIPLY_TOTAL);
	}

	public static double climbSpeed(Player player) {
		// Doubles the climb speed while the stored flag is on.
		return isActive(player) ? 0.4 : 0.2;
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("brirotro", path);
	}
}
