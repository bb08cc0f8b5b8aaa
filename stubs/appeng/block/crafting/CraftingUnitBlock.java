// Stand-in for Applied Energistics 2's CraftingUnitBlock: a crafting CPU block of one unit type (storage or accelerator).
package appeng.block.crafting;

import net.minecraft.world.level.block.Block;

public class CraftingUnitBlock extends Block {
    public final CraftingUnitType type;

    public CraftingUnitBlock(CraftingUnitType type) {
        this.type = type;
    }
}
