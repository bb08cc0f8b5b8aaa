/*
 * Carries the solving progress and heat shown on the HUD and turns them into display values. The
 * codec writes the four fields as variable-length integers in record order, and decode must read
 * them in that same order.
 */
package com.brirotro.brirotro;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SolvingHudState(int pending, int capacity, int countdownTicks, long heat) {
    public static final SolvingHudState IDLE = new SolvingHudState(0, 0, 0, 0L);
    public static final StreamCodec<RegistryFriendlyByteBuf, SolvingHudState> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, SolvingHudState>(){

        @Override
        public SolvingHudState decode(RegistryFriendlyByteBuf input) {
            return new SolvingHudState(input.readVarInt(), input.readVarInt(), input.readVarInt(), input.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf output, SolvingHudState state) {
            output.writeVarInt(state.pending());
            output.writeVarInt(state.capacity());
            output.writeVarInt(state.countdownTicks());
            output.writeVarLong(state.heat());
        }
    };

    public boolean active() {
        return this.pending > 0 && this.capacity > 0;
    }

    public int percent() {
        if (this.capacity <= 0) return 0;
        // Rounded and clamped to 0..100 so pending above capacity still shows 100.
        long percent = Math.round(this.pending * 100d / this.capacity);
        return (int) Math.min(100L, Math.max(0L, percent));
    }

    public int filledWidth(int maxWidth) {
        if (!this.active()) return 0;
        // An active bar is at least one pixel wide: pending 1 of 100 at width 50 floors to 0 and
        // shows 1.
        return Math.max(1, (int) Math.min(maxWidth, (long) this.pending * maxWidth / this.capacity));
    }

    public String countdownText() {
        int total = Math.max(0, this.countdownTicks);
        int seconds = total / 20;
        // With 20 ticks per second, each leftover tick counts as five hundredths: 47 ticks give
        // "02:35".
        int hundredths = total % 20 * 5;
        return (seconds < 10 ? "0" : "") + seconds + ":" + (hundredths < 10 ? "0" : "") + hundredths;
    }
}
