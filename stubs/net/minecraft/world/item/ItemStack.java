// Stand-in for Minecraft's ItemStack: an item, a count and a map of data components; codecs save and sync it.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::save, ItemStack::load);

    /**
     * Writes the item and each component type as id strings, and sends every component that has a
     * stream codec. Minecraft sends registry network ids, and only the components that differ from
     * the item's defaults.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buffer.readUtf())), count);
            int components = buffer.readVarInt();
            for (int i = 0; i < components; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(buffer.readUtf()));
                stack.components.put(type, type.streamCodec().decode(buffer));
            }
            return stack;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.count);
            buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            List<DataComponentType<?>> synced = new ArrayList<>();
            for (DataComponentType<?> type : stack.components.keySet()) {
                if (type.streamCodec() != null && BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) != null) synced.add(type);
            }
            buffer.writeVarInt(synced.size());
            for (DataComponentType<?> type : synced) {
                buffer.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(buffer, stack.components.get(type));
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean canBeHurtBy(DamageSource source) {
        return !getItem().fireResistant || !source.is(DamageTypeTags.IS_FIRE);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Reads only the item's default size. Minecraft reads the stack's max stack size component,
     * which a stack can override.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    /**
     * Sees only components set on this stack. Minecraft also falls back to the item's default
     * components.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value == null ? defaultValue : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.components.size() != b.components.size()) return false;
        for (Map.Entry<DataComponentType<?>, Object> e : a.components.entrySet()) {
            Object other = b.components.get(e.getKey());
            boolean same = e.getValue() instanceof ItemStack sa && other instanceof ItemStack sb ? matches(sa, sb) : e.getValue().equals(other);
            if (!same) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Object save(ItemStack stack) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (stack.isEmpty()) return out;
        out.put("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        out.put("count", stack.count);
        Map<String, Object> saved = new LinkedHashMap<>();
        stack.components.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (type.codec() != null && id != null) saved.put(id.toString(), ((Codec<Object>) type.codec()).encode(value));
        });
        if (!saved.isEmpty()) out.put("components", saved);
        return out;
    }

    private static ItemStack load(Object data) {
        Map<?, ?> in = (Map<?, ?>) data;
        if (!in.containsKey("id")) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse((String) in.get("id"))),
                ((Number) in.get("count")).intValue());
        if (in.get("components") instanceof Map<?, ?> saved) {
            saved.forEach((id, value) -> {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse((String) id));
                stack.components.put(type, type.codec().decode(value));
            });
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }
}
