/*
 * Client-to-server combo request that carries a single int action. Zero selects the left-click
 * path and every other value selects the right-click path.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C→S：マイティーコンボ要求 (0=左クリック, それ以外=右クリック)。 */
public record MightyCombatPacket(int action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MightyCombatPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mighty_combat"));
    /**
     * VAR_INT writes small values such as 0 or 1 in a single byte, so the common requests stay
     * tiny.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MightyCombatPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, MightyCombatPacket::action, MightyCombatPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
