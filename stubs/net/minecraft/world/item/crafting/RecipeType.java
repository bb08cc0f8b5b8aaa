// Stand-in for Minecraft's RecipeType: identity of a recipe kind (its id comes from BuiltInRegistries.RECIPE_TYPE).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
}
