// Stand-in for the Timeclock mod: tells clients to load a post-processing shader.
package io.github.suel_ki.timeclock.core.networking.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShaderSetupS2CPayload(String shaderPath) implements CustomPacketPayload {
    public static final Type<ShaderSetupS2CPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("timeclock", "shader_setup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShaderSetupS2CPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ShaderSetupS2CPayload::shaderPath, ShaderSetupS2CPayload::new);

    @Override
    public Type<ShaderSetupS2CPayload> type() {
        return ID;
    }
}
