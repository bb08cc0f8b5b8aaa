/*
 * Registers a JEI plugin that, once the JEI runtime is available, removes the roll upgrade item
 * stack from JEI's ingredient list so it is hidden from the item browser.
 */
package com.brirotro.brirotro;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class JeiIntegration implements IModPlugin {
	/**
	 * Identifies this plugin to JEI; it must stay unique among loaded plugins.
	 */
	private static final ResourceLocation PLUGIN_UID =
			ResourceLocation.fromNamespaceAndPath("brirotro", "jei");

	@Override
	public ResourceLocation getPluginUid() {
		return PLUGIN_UID;
	}

	@Override
	public void onRuntimeAvailable(IJeiRuntime runtime) {
		runtime.getIngredientManager().removeIngredientsAtRuntime(
				VanillaTypes.ITEM_STACK,
				List.of(new ItemStack(BriroTro.ROLL_UPGRADE.get())));
	}
}
