// Stand-in for Applied Energistics 2's CraftingSubmitResult: the success and failure outcomes of a job submission.
package appeng.crafting.execution;

import appeng.api.networking.crafting.ICraftingSubmitResult;

public record CraftingSubmitResult(boolean successful, String reason) implements ICraftingSubmitResult {
    public static final CraftingSubmitResult SUCCESS = new CraftingSubmitResult(true, "success");
    public static final CraftingSubmitResult CPU_BUSY = new CraftingSubmitResult(false, "cpu_busy");
    public static final CraftingSubmitResult CPU_TOO_SMALL = new CraftingSubmitResult(false, "cpu_too_small");
}
