// Stand-in for Applied Energistics 2's ICraftingRequester: whoever asked for a crafting job.
package appeng.api.networking.crafting;

public interface ICraftingRequester {
}
