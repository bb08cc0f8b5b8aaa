/*
 * A network payload that carries a target entity UUID and a float health value under the
 * start_reality_intervention type id.
 */
package com.brirotro.brirotro;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartRealityInterventionPayload(UUID targetId, float lockedHealth) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StartRealityInterventionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "start_reality_intervention"));

    /**
     * A hand-written codec: it writes the UUID and then the float, and decode reads them back in
     * that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartRealityInterventionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StartRealityInterventionPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new StartRealityInterventionPayload(buffer.readUUID(), buffer.readFloat());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StartRealityInterventionPayload value) {
                    // Changing the field order here without also changing decode would misread
                    // every packet.
                    buffer.writeUUID(value.targetId);
                    buffer.writeFloat(value.lockedHealth);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
