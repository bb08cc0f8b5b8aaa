// Stand-in for the thunderbolt library's BigCraftingPlanner: holds the planned result of a big crafting order.
package com.moakiee.thunderbolt.core.crafting.big;

public final class BigCraftingPlanner {
    private BigCraftingPlanner() {
    }

    public record Result<T>(T output) {
    }
}
