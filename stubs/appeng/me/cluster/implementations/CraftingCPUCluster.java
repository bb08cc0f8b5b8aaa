// Stand-in for Applied Energistics 2's CraftingCPUCluster: crafting blocks joined into one CPU with storage, co-processors and job logic.
package appeng.me.cluster.implementations;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.chat.Component;

public class CraftingCPUCluster implements ICraftingCPU {
    public final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private final List<CraftingBlockEntity> blockEntities = new ArrayList<>();
    private boolean active;
    private boolean destroyed;
    private IGrid grid;

    public void addBlockEntity(CraftingBlockEntity blockEntity) {
        blockEntities.add(blockEntity);
        blockEntity.setCluster(this);
    }

    public Iterator<CraftingBlockEntity> getBlockEntities() {
        return blockEntities.iterator();
    }

    @Override
    public long getAvailableStorage() {
        long storage = 0;
        for (CraftingBlockEntity blockEntity : blockEntities) {
            storage += blockEntity.getStorageBytes();
        }
        return storage;
    }

    @Override
    public int getCoProcessors() {
        int threads = 0;
        for (CraftingBlockEntity blockEntity : blockEntities) {
            threads += blockEntity.getAcceleratorThreads();
        }
        return threads;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        active = false;
    }

    public IGrid getGrid() {
        return grid;
    }

    public void setGrid(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public boolean isBusy() {
        return craftingLogic.hasJob();
    }

    @Override
    public Component getName() {
        return null;
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        // Always ANY in this stub; AE2 returns the selection mode configured on the CPU.
        return CpuSelectionMode.ANY;
    }

    @Override
    public CraftingJobStatus getJobStatus() {
        return craftingLogic.getJobStatus();
    }

    @Override
    public void cancelJob() {
        craftingLogic.cancel();
    }

    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (!active || destroyed) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        return craftingLogic.trySubmitJob(grid, plan, source, requester);
    }
}
