// Stand-in for the Timeclock mod: tells clients to pause or resume their sounds.
package io.github.suel_ki.timeclock.core.networking.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoundManagerS2CPayload(boolean pause) implements CustomPacketPayload {
    public static final Type<SoundManagerS2CPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("timeclock", "sound_manager"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoundManagerS2CPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SoundManagerS2CPayload::pause, SoundManagerS2CPayload::new);

    @Override
    public Type<SoundManagerS2CPayload> type() {
        return ID;
    }
}
