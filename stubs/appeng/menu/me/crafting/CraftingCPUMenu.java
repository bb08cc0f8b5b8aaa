// Stand-in for Applied Energistics 2's CraftingCPUMenu: shows one crafting CPU's job status and cancels it.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.CraftingJobStatus;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.core.network.clientbound.CraftingStatusPacket;
import appeng.menu.AEBaseMenu;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class CraftingCPUMenu extends AEBaseMenu {
    private ICraftingCPU cpu;

    public CraftingCPUMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id, playerInventory, host);
    }

    public void setCPU(ICraftingCPU cpu) {
        this.cpu = cpu;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (isServerSide() && cpu != null) {
            CraftingJobStatus status = cpu.getJobStatus();
            // Builds a full status with one entry on every call; AE2 sends incremental updates
            // covering every key in the job.
            CraftingStatus menuStatus = status == null ? CraftingStatus.EMPTY
                    : new CraftingStatus(true, status.elapsedTimeNanos(), status.totalItems() - status.progress(),
                            status.totalItems(), List.of(new CraftingStatusEntry(0L, status.crafting().what(), 0L,
                                    status.totalItems() - status.progress(), 0L)));
            sendPacketToClient(new CraftingStatusPacket(containerId, menuStatus));
        }
    }

    public void cancelCrafting() {
        if (isServerSide() && cpu != null) {
            cpu.cancelJob();
        }
    }
}
