// Stand-in for Minecraft's DataComponents: the vanilla component types the mod reads and writes.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.<CustomModelData>builder()
            .persistent(Codec.INT.xmap(CustomModelData::new, CustomModelData::value))
            .build();
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().build();

    private DataComponents() {
    }
}
