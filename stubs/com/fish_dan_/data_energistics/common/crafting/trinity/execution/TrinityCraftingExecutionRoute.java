// Stand-in for Data Energistics's crafting execution route: the grid whose services a Trinity core uses.
package com.fish_dan_.data_energistics.common.crafting.trinity.execution;

import appeng.api.networking.IGrid;

public record TrinityCraftingExecutionRoute(IGrid serviceGrid) {
}
