// Stand-in for Applied Energistics 2's ICraftingPlan: a planned crafting job and its byte size.
package appeng.api.networking.crafting;

import appeng.api.stacks.GenericStack;

public interface ICraftingPlan {
    GenericStack finalOutput();

    long bytes();
}
