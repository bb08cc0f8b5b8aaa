// Stand-in for Applied Energistics 2's CraftingJobStatus: what a CPU is crafting and its progress.
package appeng.api.networking.crafting;

import appeng.api.stacks.GenericStack;

public record CraftingJobStatus(GenericStack crafting, long totalItems, long progress, long elapsedTimeNanos) {
}
