/*
 * Server-to-client signal that carries only an entity network id and ends the animation that
 * PlayerAnimationPacket started. HenshinService broadcasts it to the dimension when a timed
 * henshin finishes, when the player dies during one, or when a henshin is undone.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S→C：停止指定玩家正在播放的动画。 */
public record StopPlayerAnimationPacket(int entityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StopPlayerAnimationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "stop_player_animation"));
    /**
     * A single VAR_INT component, so the encoded body is between one and five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopPlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, StopPlayerAnimationPacket::entityId, StopPlayerAnimationPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
