// Stand-in for Curios's SlotResult: a stack found in a named Curios slot.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(String slot, int index, ItemStack stack) {
}
