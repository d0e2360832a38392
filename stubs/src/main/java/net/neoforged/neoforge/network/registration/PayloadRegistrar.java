// Stand-in for NeoForge 21.1: PayloadRegistrar; registrations go to one table per direction.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload's codec, handler and the registrar's version in one of two static tables
 * keyed by payload id, shared by every instance; registering an id twice in a table throws
 * IllegalStateException.
 */
public class PayloadRegistrar {
    /** A payload's codec and handler on the receiving side. */
    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version) {}

    /** Handlers the server runs (client to server) and the client runs (server to client), by payload id. */
    public static final Map<ResourceLocation, Registration<?>> TO_SERVER = new LinkedHashMap<>(), TO_CLIENT = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, codec, handler);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(Map<ResourceLocation, Registration<?>> table,
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (table.putIfAbsent(type.id(), new Registration<>(codec, handler, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        return this;
    }
}
