// Stand-in for Minecraft's ItemContainerContents: an immutable copy of container stacks, trailing empties trimmed.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    /**
     * Saves a plain list with empty slots left in place. Minecraft saves a list of stacks tagged
     * with their slot index.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .xmap(ItemContainerContents::fromItems, contents -> contents.items);
    /**
     * Accepts any entry count read from the buffer, while Minecraft limits the list to 256 stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemContainerContents decode(RegistryFriendlyByteBuf buffer) {
            int size = buffer.readVarInt();
            List<ItemStack> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
            return fromItems(items);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemContainerContents value) {
            FriendlyByteBuf.writeVarInt(buffer, value.items.size());
            for (ItemStack stack : value.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    };

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) copies.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public int getSlots() {
        return items.size();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
