// Stand-in for DataFixerUpper's MapCodec: one named field of a record codec.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;

public class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean optional;
    private final A defaultValue;

    public MapCodec(String name, Codec<A> codec, boolean optional, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    /**
     * Writes the field even when it equals the optional default, which DataFixerUpper's
     * optionalFieldOf leaves out.
     */
    public void encode(A value, Map<String, Object> out) {
        if (value != null) out.put(name, codec.encode(value));
    }

    public A decode(Map<?, ?> in) {
        Object raw = in.get(name);
        if (raw == null) {
            if (optional) return defaultValue;
            throw new IllegalArgumentException("No key " + name);
        }
        return codec.decode(raw);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
