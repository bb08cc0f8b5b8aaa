// Stand-in for Applied Energistics 2's CraftingStatusEntry: one key's stored, active and pending amounts in a job.
package appeng.menu.me.crafting;

import appeng.api.stacks.AEKey;

public record CraftingStatusEntry(long serial, AEKey what, long storedAmount, long activeAmount, long pendingAmount) {
}
