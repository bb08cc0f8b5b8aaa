// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their codec and handler under a version.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_SERVER = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A type registered twice silently replaces its entry in one static map here, whereas
        // NeoForge rejects a duplicate registration.
        TO_SERVER.put(type, new Registration<>(version, codec, handler));
        return this;
    }

    public static java.util.Set<CustomPacketPayload.Type<?>> serverboundTypes() {
        return TO_SERVER.keySet();
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Registration<T> serverbound(CustomPacketPayload.Type<T> type) {
        return (Registration<T>) TO_SERVER.get(type);
    }

    public record Registration<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
