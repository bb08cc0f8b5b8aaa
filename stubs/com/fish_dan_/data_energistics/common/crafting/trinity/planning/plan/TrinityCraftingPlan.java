// Stand-in for Data Energistics's TrinityCraftingPlan: a Trinity crafting plan and its byte size.
package com.fish_dan_.data_energistics.common.crafting.trinity.planning.plan;

public record TrinityCraftingPlan(long bytes) {
}
