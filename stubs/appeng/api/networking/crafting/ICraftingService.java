// Stand-in for Applied Energistics 2's ICraftingService: the grid's crafting CPUs.
package appeng.api.networking.crafting;

import com.google.common.collect.ImmutableSet;

public interface ICraftingService {
    ImmutableSet<ICraftingCPU> getCpus();

    boolean hasCpu(ICraftingCPU cpu);
}
