// Stand-in for Data Energistics's TrinityPlanExecution: the plan a Trinity CPU is executing, replaced on replanning.
package com.fish_dan_.data_energistics.common.crafting.trinity.execution.state;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.plan.TrinityCraftingPlan;

public class TrinityPlanExecution {
    private TrinityCraftingPlan plan;

    public void replaceRemainingPlan(TrinityCraftingPlan plan, long tick) {
        this.plan = plan;
    }
}
