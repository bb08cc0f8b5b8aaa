/*
 * Defines a payload that carries no fields and is identified only by its type id. The unit codec
 * writes no bytes and decodes to one fixed instance, so the packet's arrival is the whole message.
 */
package com.brirotro.brirotro;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenTerminalPayload() implements CustomPacketPayload {
	public static final Type<OpenTerminalPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("brirotro", "open_terminal"));
	public static final StreamCodec<RegistryFriendlyByteBuf, OpenTerminalPayload> STREAM_CODEC =
			StreamCodec.unit(new OpenTerminalPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
