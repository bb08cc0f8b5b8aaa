// Stand-in for NeoForge's PacketDistributor: records client-to-server payloads and loops them, through their codec, into their registered handlers.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static final List<CustomPacketPayload> SENT_TO_SERVER = new ArrayList<>();
    private static ServerPlayer serverPlayer;

    private PacketDistributor() {
    }

    public static void setServerPlayer(ServerPlayer player) {
        serverPlayer = player;
    }

    public static ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /**
     * NeoForge sends the payload over the connection, but this call records it, encodes and
     * decodes it, and calls the server handler at once. It throws if no handler is registered.
     */
    public static <T extends CustomPacketPayload> void sendToServer(T payload) {
        SENT_TO_SERVER.add(payload);
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.serverbound(type);
        if (registration == null) {
            throw new IllegalStateException("No server handler registered for payload " + type);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        ServerPlayer sender = serverPlayer;
        registration.handler().handle(registration.codec().decode(buffer), new IPayloadContext() {
            @Override
            public Player player() {
                return sender;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread, where NeoForge queues it for the
                // main thread.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
