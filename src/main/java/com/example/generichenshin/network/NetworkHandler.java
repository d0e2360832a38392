/*
 * Registers every payload this class handles under namespace generic_henshin with protocol version
 * "1", pairing each TYPE and STREAM_CODEC with a handler. Two client-to-server requests go to
 * ServerPayloadHandler, and four server-to-client packets go to client-side handlers. The two
 * client handlers defined here defer their work through IPayloadContext.enqueueWork, so it runs on
 * the game thread rather than the network thread.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.PlayerAnimationClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 自定义 payload 注册（MightyCombatPacket 由 MightyCombatService 自行注册）。
 *
 * 客户端处理器只在收到 S→C 包时才会执行，服务端路径不加载客户端类。
 */
public final class NetworkHandler {

    private NetworkHandler() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The client and the server must register the same version string for these payloads to be
        // accepted on a connection.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");
        registrar.playToServer(ActionRequestPacket.TYPE, ActionRequestPacket.STREAM_CODEC, ServerPayloadHandler::handleAction);
        registrar.playToServer(FormSwitchRequestPacket.TYPE, FormSwitchRequestPacket.STREAM_CODEC, ServerPayloadHandler::handleFormSwitch);
        // These two handlers live in PlayerAnimationClient; the two below are defined in this
        // class.
        registrar.playToClient(PlayerAnimationPacket.TYPE, PlayerAnimationPacket.STREAM_CODEC, PlayerAnimationClient::handle);
        registrar.playToClient(StopPlayerAnimationPacket.TYPE, StopPlayerAnimationPacket.STREAM_CODEC, PlayerAnimationClient::handleStop);
        registrar.playToClient(MobSkillAnimationPacket.TYPE, MobSkillAnimationPacket.STREAM_CODEC, NetworkHandler::handleMobSkillAnimation);
        registrar.playToClient(ClientStatePacket.TYPE, ClientStatePacket.STREAM_CODEC, NetworkHandler::handleClientState);
        GenericHenshinMod.LOGGER.info("Network: payloads registered");
    }

    /** 客户端：mob 没有玩家动画层，播放其攻击挥手。 */
    public static void handleMobSkillAnimation(MobSkillAnimationPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The level is null while no world is loaded, and getEntity returns null for an id the
            // client does not track, so late or stale packets are dropped. Entities that are not
            // LivingEntity are skipped as well.
            if (mc.level != null && mc.level.getEntity(packet.entityId()) instanceof LivingEntity mob) {
                mob.swing(InteractionHand.MAIN_HAND);
            }
        });
    }

    /** 客户端：同步踢击模式与形态切换预览列表。 */
    public static void handleClientState(ClientStatePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Both setters run in the same queued task, so kick mode and the form preview are
            // applied together on the main thread.
            ClientGameEvents.setKickModeLocal(packet.kickMode());
            ClientGameEvents.setPreviewFormIds(packet.formIds(), packet.currentFormId());
        });
    }
}
