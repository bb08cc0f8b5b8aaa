// Stand-in for DataFixerUpper's RecordCodecBuilder: record codecs built from named fields, encoding to a Map.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    private void write(O value, Map<String, Object> out) {
        field.encode(getter.apply(value), out);
    }

    private F read(Map<?, ?> in) {
        return field.decode(in);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {
        /**
         * Only the four-field group exists here; DataFixerUpper's Instance offers group for one to
         * sixteen fields.
         */
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public Codec<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return Codec.of(value -> {
                Map<String, Object> out = new LinkedHashMap<>();
                f1.write(value, out);
                f2.write(value, out);
                f3.write(value, out);
                f4.write(value, out);
                return out;
            }, data -> {
                Map<?, ?> in = (Map<?, ?>) data;
                return constructor.apply(f1.read(in), f2.read(in), f3.read(in), f4.read(in));
            });
        }
    }
}
