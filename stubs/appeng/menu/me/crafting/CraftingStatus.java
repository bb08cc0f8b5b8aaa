// Stand-in for Applied Energistics 2's CraftingStatus: the job status a CPU menu sends to the client.
package appeng.menu.me.crafting;

import java.util.List;

public record CraftingStatus(boolean fullStatus, long elapsedTime, long remainingItemCount, long startItemCount,
        List<CraftingStatusEntry> entries) {
    public static final CraftingStatus EMPTY = new CraftingStatus(true, 0L, 0L, 0L, List.of());
}
