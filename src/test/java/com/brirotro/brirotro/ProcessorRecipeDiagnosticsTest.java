/*
 * Checks that the server-start processor recipe diagnostics write a warning to System.err for a
 * recipe type that yields processors but not the mod's defense processor, and stay silent about a
 * type that does yield it. Anonymous recipe types are registered in the built-in registry.
 * Anonymous recipes are added straight into the server's recipe list before the server starts, so
 * the diagnostics see them during start.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

/** J23: processor recipe diagnostics at server start. */
class ProcessorRecipeDiagnosticsTest {
    /**
     * Registers a new anonymous type under the given id, so the warning can name it by that id and
     * by the id's namespace as the mod.
     */
    private static RecipeType<?> type(String id) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.parse(id), new RecipeType<>() {
        });
    }

    /**
     * Builds a recipe that answers only its type and its result item; a null result makes
     * getResultItem throw instead of returning, like a recipe whose output cannot be computed
     * without a level.
     */
    private static RecipeHolder<?> recipe(String id, RecipeType<?> type, ItemStack result) {
        return new RecipeHolder<>(ResourceLocation.parse(id), new Recipe<Object>() {
            @Override
            public ItemStack getResultItem(HolderLookup.Provider registries) {
                if (result == null) {
                    throw new IllegalStateException("no result without a level");
                }
                return result;
            }

            @Override
            public RecipeType<?> getType() {
                return type;
            }
        });
    }

    @Test
    void warnsForEachProcessorRecipeTypeWithoutADefenseProcessorRecipe() {
        TestWorld w = new TestWorld();
        RecipeType<?> press = type("diag:press");
        RecipeType<?> assembler = type("diag:assembler");
        var recipes = w.server.getRecipeManager().getRecipes();
        // The throwing recipe shares the assembler type, so the check must get past its error and
        // still judge that type by its other recipe; the last assertion shows no failure was
        // logged.
        recipes.add(recipe("diag:broken", assembler, null));
        recipes.add(recipe("diag:logic", press, new ItemStack(TestWorld.item("ae2:logic_processor"))));
        recipes.add(recipe("diag:engineering", assembler, new ItemStack(TestWorld.item("ae2:engineering_processor"))));
        recipes.add(recipe("diag:defense", press, new ItemStack(BriroTro.DEFENSE_PROCESSOR.get())));

        // System.err is swapped for an in-memory stream only while the server starts, and the
        // finally block restores it even if start throws, so output from later code is not
        // captured.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            w.server.start();
        } finally {
            System.setErr(err);
        }
        String out = log.toString();
        // The assembler type's only readable result is an engineering processor, so it is
        // reported; the press type also yields the defense processor and must not appear in any
        // line.
        assertTrue(out.contains("MISSING processor recipe: recipe type diag:assembler (mod diag)"), out);
        assertFalse(out.contains("recipe type diag:press"), out);
        assertFalse(out.contains("processor recipe check failed"), out);
    }
}
