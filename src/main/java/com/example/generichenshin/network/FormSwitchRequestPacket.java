/*
 * Client-to-server request that carries one form id as a plain UTF-8 string, routed by
 * NetworkHandler to ServerPayloadHandler::handleFormSwitch. Nothing in the packet checks the id;
 * HenshinService.handleSwitchRequest drops any id that is not in the player's switchable list.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C→S：切换到指定形态。 */
public record FormSwitchRequestPacket(String formId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FormSwitchRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FormSwitchRequestPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, FormSwitchRequestPacket::formId, FormSwitchRequestPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
