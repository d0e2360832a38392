/*
 * Server-to-client request to start a named animation on the entity with the given network id.
 * HenshinService sends it to every player in the dimension when a timed henshin begins, and
 * PlayerAnimationClient::handle plays it.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S→C：在指定玩家身上播放 generic_henshin:&lt;animationName&gt; 动画。 */
public record PlayerAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PlayerAnimationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "player_animation"));
    /**
     * The entity id is the runtime network id from getId, not a UUID. The animation name travels
     * as a bare string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, PlayerAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, PlayerAnimationPacket::animationName, PlayerAnimationPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
