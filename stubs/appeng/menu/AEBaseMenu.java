// Stand-in for Applied Energistics 2's AEBaseMenu: a menu with a server-side check and packets sent to the client recorded.
package appeng.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    public final List<Object> sentPackets = new ArrayList<>();
    private final Inventory playerInventory;

    protected AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
    }

    public boolean isServerSide() {
        return playerInventory.player instanceof ServerPlayer;
    }

    protected void sendPacketToClient(Object packet) {
        // Only records the packet in sentPackets; AE2 sends it over the network to the menu's
        // player.
        sentPackets.add(packet);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
