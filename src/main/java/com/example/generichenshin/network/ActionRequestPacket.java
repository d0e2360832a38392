/*
 * Carries one client-to-server action string. TYPE identifies it on the wire, and NetworkHandler
 * binds it to ServerPayloadHandler::handleAction, so that handler decides what each string means.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C→S：通用操作请求（transform / save / kickmode / punch / kick）。 */
public record ActionRequestPacket(String action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ActionRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "action_request"));
    /**
     * The string is the only component, and decoding rebuilds the record through the canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActionRequestPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ActionRequestPacket::action, ActionRequestPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
