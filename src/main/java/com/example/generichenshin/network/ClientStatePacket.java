/*
 * Server-to-client snapshot that HenshinService.sendState builds from the belt and HenshinConfig.
 * NetworkHandler.handleClientState applies it to ClientGameEvents on the client's main thread.
 */
package com.example.generichenshin.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S→C：玩家的踢击模式、可切换形态列表与当前形态（同步给客户端 HUD / 切换预览）。 */
public record ClientStatePacket(boolean kickMode, List<String> formIds, String currentFormId)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "client_state"));
    /**
     * Encodes in this order: one boolean, then a list of UTF-8 strings (count prefix followed by
     * elements), then the current id. Writing and reading share this one codec, so the field order
     * cannot differ between the two sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientStatePacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ClientStatePacket::kickMode,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ClientStatePacket::formIds,
                    ByteBufCodecs.STRING_UTF8, ClientStatePacket::currentFormId, ClientStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
