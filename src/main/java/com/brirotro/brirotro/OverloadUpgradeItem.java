/*
 * Lets lightning damage sources be refused by this item's stacks, while every other damage source
 * is accepted.
 */
package com.brirotro.brirotro;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item that lightning cannot destroy. */
public class OverloadUpgradeItem extends Item {
	public OverloadUpgradeItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
		// True for any source without the lightning tag, so all other damage still applies.
		return !source.is(DamageTypeTags.IS_LIGHTNING);
	}
}
