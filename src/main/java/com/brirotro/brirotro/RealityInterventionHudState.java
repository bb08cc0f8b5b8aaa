/*
 * Holds the entity network ids the HUD marks as locked targets. The stream codec writes a count
 * followed by the ids, and caps the count at 256 on both write and read. The compact constructor
 * stores an unmodifiable copy, so equals compares contents.
 */
package com.brirotro.brirotro;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record RealityInterventionHudState(List<Integer> entityIds) {
    public static final RealityInterventionHudState EMPTY = new RealityInterventionHudState(List.of());
    public static final StreamCodec<RegistryFriendlyByteBuf, RealityInterventionHudState> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RealityInterventionHudState decode(RegistryFriendlyByteBuf buffer) {
                    // The count read from the buffer is clamped to 0–256 before the list is
                    // allocated.
                    int count = Math.clamp(buffer.readVarInt(), 0, 256);
                    List<Integer> markers = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) markers.add(buffer.readVarInt());
                    return new RealityInterventionHudState(markers);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, RealityInterventionHudState value) {
                    int count = Math.min(256, value.entityIds.size());
                    buffer.writeVarInt(count);
                    for (int i = 0; i < count; i++) buffer.writeVarInt(value.entityIds.get(i));
                }
            };

    public RealityInterventionHudState {
        // List.copyOf makes the list unmodifiable and throws on null elements.
        entityIds = List.copyOf(entityIds);
    }

    public boolean active() { return !entityIds.isEmpty(); }
}
