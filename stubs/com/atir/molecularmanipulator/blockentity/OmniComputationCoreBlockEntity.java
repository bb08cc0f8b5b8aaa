// Stand-in for OmniSequence's OmniComputationCoreBlockEntity: an Omni core with storage, parallelism, flags, grid node and its CPU lanes.
package com.atir.molecularmanipulator.blockentity;

import appeng.api.networking.IManagedGridNode;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.atir.molecularmanipulator.integration.ae2.OmniCraftingServiceBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OmniComputationCoreBlockEntity extends BlockEntity {
    private static final Map<CraftingCPUCluster, OmniComputationCoreBlockEntity> OWNERS = new WeakHashMap<>();
    private final List<CraftingCPUCluster> cpus = new ArrayList<>();
    private boolean singleBlock;
    private boolean structureFormed;
    private boolean networkOnline;
    private long storageBytes;
    private int parallelismLimit;
    private IManagedGridNode mainNode;

    public OmniComputationCoreBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public static OmniComputationCoreBlockEntity ownerOf(CraftingCPUCluster cluster) {
        return OWNERS.get(cluster);
    }

    public boolean isSingleBlock() {
        return singleBlock;
    }

    public void setSingleBlock(boolean singleBlock) {
        this.singleBlock = singleBlock;
    }

    public boolean isStructureFormed() {
        return structureFormed;
    }

    public void setStructureFormed(boolean structureFormed) {
        this.structureFormed = structureFormed;
    }

    public boolean isNetworkOnline() {
        return networkOnline;
    }

    public void setNetworkOnline(boolean networkOnline) {
        this.networkOnline = networkOnline;
    }

    public long getStorageBytes() {
        return storageBytes;
    }

    public void setStorageBytes(long storageBytes) {
        this.storageBytes = storageBytes;
    }

    public int getParallelismLimit() {
        return parallelismLimit;
    }

    public void setParallelismLimit(int parallelismLimit) {
        this.parallelismLimit = parallelismLimit;
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void setMainNode(IManagedGridNode mainNode) {
        this.mainNode = mainNode;
    }

    public List<CraftingCPUCluster> allCpus() {
        return cpus;
    }

    public CraftingCPUCluster getOrCreateIdleCpu(OmniCraftingServiceBridge bridge) {
        for (CraftingCPUCluster lane : cpus) {
            if (!lane.isDestroyed() && !lane.isBusy()) {
                return lane;
            }
        }
        CraftingCPUCluster lane = new CraftingCPUCluster();
        lane.setActive(true);
        cpus.add(lane);
        OWNERS.put(lane, this);
        bridge.addCpu(lane);
        return lane;
    }
}
