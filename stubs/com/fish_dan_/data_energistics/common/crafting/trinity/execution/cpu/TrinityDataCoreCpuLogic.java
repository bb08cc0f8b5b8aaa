// Stand-in for Data Energistics's TrinityDataCoreCpuLogic: a virtual CPU's execution and its replanning.
package com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu;

import com.fish_dan_.data_energistics.common.crafting.trinity.execution.state.TrinityPlanExecution;
import com.fish_dan_.data_energistics.common.crafting.trinity.planning.plan.TrinityCraftingPlan;

public class TrinityDataCoreCpuLogic {
    private final TrinityDataCoreVirtualCpu cpu;
    private final TrinityPlanExecution execution = new TrinityPlanExecution();

    public TrinityDataCoreCpuLogic(TrinityDataCoreVirtualCpu cpu) {
        this.cpu = cpu;
    }

    public void advanceTrinityReplanning(TrinityCraftingPlan plan, long tick) {
        execution.replaceRemainingPlan(plan, tick);
    }
}
