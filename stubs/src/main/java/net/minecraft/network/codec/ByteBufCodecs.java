// Stand-in for Minecraft 1.21.1: ByteBufCodecs (typed on FriendlyByteBuf, as the stand-in has no netty ByteBuf).
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = of(FriendlyByteBuf::readBoolean, FriendlyByteBuf::writeBoolean);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = of(FriendlyByteBuf::readVarInt, FriendlyByteBuf::writeVarInt);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = of(FriendlyByteBuf::readUtf, FriendlyByteBuf::writeUtf);

    private static <V> StreamCodec<FriendlyByteBuf, V> of(Function<FriendlyByteBuf, V> read, BiConsumer<FriendlyByteBuf, V> write) {
        return new StreamCodec<>() {
            public V decode(FriendlyByteBuf buf) { return read.apply(buf); }
            public void encode(FriendlyByteBuf buf, V v) { write.accept(buf, v); }
        };
    }

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> new StreamCodec<>() {
            public List<V> decode(B buf) {
                int n = buf.readVarInt();
                // The game caps the initial capacity at 65536; here the list is sized to the count
                // read.
                List<V> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                return out;
            }
            public void encode(B buf, List<V> v) {
                buf.writeVarInt(v.size());
                for (V x : v) codec.encode(buf, x);
            }
        };
    }
}
