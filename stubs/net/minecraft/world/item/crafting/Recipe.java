// Stand-in for Minecraft's Recipe: its result stack and its recipe type.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();
}
