// Stand-in for Applied Energistics 2's ICraftingSubmitResult: outcome of submitting a job.
package appeng.api.networking.crafting;

public interface ICraftingSubmitResult {
    boolean successful();
}
