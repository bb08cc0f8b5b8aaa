// Stand-in for Applied Energistics 2's AEItemKey: an item as an ME storage key, equal by item.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.world.item.Item;

public final class AEItemKey extends AEKey {
    private final Item item;

    private AEItemKey(Item item) {
        this.item = item;
    }

    public static AEItemKey of(Item item) {
        return new AEItemKey(item);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey other && Objects.equals(item, other.item);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item);
    }

    @Override
    public String toString() {
        return "AEItemKey[" + item + "]";
    }
}
