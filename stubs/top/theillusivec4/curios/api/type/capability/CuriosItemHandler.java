// Stand-in for Curios's inventory handler: an entity's Curios stacks by slot name and index.
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Holds one stack per slot name and index, and findFirstCurio checks them in the order they were
 * last set.
 */
public class CuriosItemHandler implements ICuriosItemHandler {
    private final List<SlotResult> slots = new ArrayList<>();

    public void setStack(String slot, int index, ItemStack stack) {
        slots.removeIf(result -> result.slot().equals(slot) && result.index() == index);
        slots.add(new SlotResult(slot, index, stack));
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Item item) {
        for (SlotResult result : slots) {
            if (!result.stack().isEmpty() && result.stack().is(item)) {
                return Optional.of(result);
            }
        }
        return Optional.empty();
    }
}
