// Stand-in for Applied Energistics 2's CraftingStatusPacket: a crafting status for a menu, as sent to the client.
package appeng.core.network.clientbound;

import appeng.menu.me.crafting.CraftingStatus;

public record CraftingStatusPacket(int containerId, CraftingStatus status) {
}
