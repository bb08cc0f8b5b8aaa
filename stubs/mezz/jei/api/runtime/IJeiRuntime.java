// Stand-in for JEI's IJeiRuntime: gives access to the ingredient manager.
package mezz.jei.api.runtime;

public class IJeiRuntime {
    private final IIngredientManager ingredientManager = new IIngredientManager();

    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }
}
