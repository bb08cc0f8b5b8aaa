// Stand-in for AE2-LT's TianshuSupercomputerControllerBlockEntity: the Tianshu supercomputer with its core profile, pool, big crafting and flags.
package com.moakiee.ae2lt.blockentity;

import appeng.api.networking.IGrid;

import com.moakiee.ae2lt.crafting.big.BigCraftingService;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuHost;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPool;
import com.moakiee.ae2lt.crafting.timewheel.TimeWheelCraftingCpuPoolHost;
import com.moakiee.ae2lt.logic.tianshu.CpuInternalCoreProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TianshuSupercomputerControllerBlockEntity extends BlockEntity
        implements TimeWheelCraftingCpuHost, TimeWheelCraftingCpuPoolHost {
    private final BigCraftingService bigCrafting = new BigCraftingService(this);
    private CpuInternalCoreProfile coreProfile;
    private TimeWheelCraftingCpuPool pool;
    private boolean formed;
    private boolean cpuActive;
    private int memberCount;
    private IGrid grid;

    public TianshuSupercomputerControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public CpuInternalCoreProfile getCoreProfile() {
        return coreProfile;
    }

    public void setCoreProfile(CpuInternalCoreProfile coreProfile) {
        this.coreProfile = coreProfile;
        this.pool = coreProfile == null ? null
                : new TimeWheelCraftingCpuPool(this, coreProfile.storageBytes(), coreProfile.coProcessors());
    }

    @Override
    public TimeWheelCraftingCpuPool getTimeWheelCraftingCpuPool() {
        return pool;
    }

    public BigCraftingService bigCrafting() {
        return bigCrafting;
    }

    public boolean isFormed() {
        return formed;
    }

    public void setFormed(boolean formed) {
        this.formed = formed;
    }

    public boolean isCpuActive() {
        return cpuActive;
    }

    public void setCpuActive(boolean cpuActive) {
        this.cpuActive = cpuActive;
    }

    public int memberCount() {
        return memberCount;
    }

    public IGrid getGrid() {
        return grid;
    }

    public void setGrid(IGrid grid) {
        this.grid = grid;
    }
}
