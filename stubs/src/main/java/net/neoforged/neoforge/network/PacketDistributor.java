// Stand-in for NeoForge 21.1: PacketDistributor. Single-player: one client, linked through Minecraft's connection.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Out;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Links the one client player with its server player: each send encodes the payload with its
 * registered codec, decodes a copy and calls the receiving handler at once, with no network
 * between; sends aimed at any other player or level are dropped.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) deliver("C2S", PayloadRegistrar.TO_SERVER, payload, conn.serverPlayer());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null && conn.serverPlayer() == player) toClient(payload);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null && conn.serverPlayer().serverLevel() == level) toClient(payload);
    }

    private static void toClient(CustomPacketPayload payload) {
        deliver("S2C", PayloadRegistrar.TO_CLIENT, payload, Minecraft.getInstance().player);
    }

    /** Encodes through the registered codec, decodes a copy and hands it to the receiving side's handler. */
    @SuppressWarnings("unchecked")
    private static void deliver(String flow, Map<ResourceLocation, PayloadRegistrar.Registration<?>> table,
            CustomPacketPayload payload, Player receiver) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration<CustomPacketPayload> reg = (PayloadRegistrar.Registration<CustomPacketPayload>) table.get(id);
        if (reg == null) {
            Out.line("packet", "error: no handler for " + id);
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload copy = codec.decode(buf);
        Out.line("packet " + flow, id + " " + copy);
        IPayloadContext ctx = () -> receiver;
        reg.handler().handle(copy, ctx);
    }
}
