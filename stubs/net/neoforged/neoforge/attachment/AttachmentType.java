// Stand-in for NeoForge's AttachmentType: a typed data slot with a default value and optional client sync.
package net.neoforged.neoforge.attachment;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

public class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final BiPredicate<IAttachmentHolder, ServerPlayer> syncPredicate;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.syncPredicate = builder.syncPredicate;
        this.syncCodec = builder.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T defaultValue(IAttachmentHolder holder) {
        return defaultValue.get();
    }

    public boolean shouldSyncTo(IAttachmentHolder holder, ServerPlayer recipient) {
        return syncCodec != null && syncPredicate.test(holder, recipient);
    }

    /** The value as a client receives it: written and read back through the sync codec. */
    @SuppressWarnings("unchecked")
    public T sent(Object value) {
        // NeoForge's AttachmentType has no such method; here the value is round-tripped through
        // syncCodec, so it only works for types built with sync.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        syncCodec.encode(buffer, (T) value);
        return syncCodec.decode(buffer);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private BiPredicate<IAttachmentHolder, ServerPlayer> syncPredicate;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            return sync((holder, recipient) -> true, codec);
        }

        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> predicate, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.syncPredicate = predicate;
            this.syncCodec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
