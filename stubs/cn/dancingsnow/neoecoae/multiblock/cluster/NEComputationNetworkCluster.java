// Stand-in for NeoECOAE's NEComputationNetworkCluster: computation subsystems pooled into one network.
package cn.dancingsnow.neoecoae.multiblock.cluster;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import java.util.ArrayList;
import java.util.List;

public class NEComputationNetworkCluster {
    private final List<NEComputationCluster> members = new ArrayList<>();

    public void addMember(NEComputationCluster member) {
        members.add(member);
        member.setNetworkCluster(this);
    }

    public List<NEComputationCluster> getMembers() {
        return members;
    }

    public long getPooledAvailableStorage() {
        return members.isEmpty() ? 0 : members.get(0).freeStorage();
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        ICraftingSubmitResult result = CraftingSubmitResult.CPU_BUSY;
        for (NEComputationCluster member : members) {
            if (member.isActive()) {
                result = member.trySpawnLocalJob(grid, plan, source, requester);
                if (result.successful()) {
                    return result;
                }
            }
        }
        return result;
    }
}
