// Stand-in for Applied Energistics 2's ICraftingCPU: a crafting CPU as listed by the crafting service.
package appeng.api.networking.crafting;

import appeng.api.config.CpuSelectionMode;

import net.minecraft.network.chat.Component;

public interface ICraftingCPU {
    boolean isBusy();

    CraftingJobStatus getJobStatus();

    void cancelJob();

    long getAvailableStorage();

    int getCoProcessors();

    Component getName();

    CpuSelectionMode getSelectionMode();
}
