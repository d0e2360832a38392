/*
 * Handles two client-to-server payloads on the server. Each handler queues its work through
 * enqueueWork, ignores senders that are not a ServerPlayer, and calls service methods. The action
 * handler turns action strings into service calls, and punch and kick first let form-specific
 * controllers take the input. Service replies go through send, which drops null replies and hides
 * some translatable notices.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.kabuto.KrcKabutoCompat;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.ZioTimeStopService;
import com.example.generichenshin.zio.ZioKickController;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S 数据包服务端处理委托包装器。
 *
 * 在主线程（{@link IPayloadContext#enqueueWork}）中调用对应 Service 方法。
 */
public final class ServerPayloadHandler {

    private ServerPayloadHandler() {}

    /**
     * 处理形态切换请求（{@link FormSwitchRequestPacket}）→ {@link HenshinService#handleSwitchRequest}。
     */
    public static void handleFormSwitch(FormSwitchRequestPacket packet, IPayloadContext ctx) {
        // The lambda runs later on the main thread, so the player and world state the services
        // touch are not changed from the network thread.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                HenshinService.handleSwitchRequest(player, packet.formId());
            }
        });
    }

    /**
     * 处理通用操作请求（{@link ActionRequestPacket}）。
     * <ul>
     *   <li>"transform" → {@link HenshinService#transform}
     *   <li>"save" → {@link HenshinService#saveWeapons}
     *   <li>"punch" → {@link KickService#doPunch}
     *   <li>"kick" → {@link KickService#doKick}
     *   <li>"kickmode" → {@link KickService#toggleKickMode}
     * </ul>
     */
    public static void handleAction(ActionRequestPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }

            // An action string that matches no case does nothing and sends no reply.
            switch (packet.action()) {
                case "transform" -> send(player, HenshinService.transform(player));
                case "save" -> send(player, HenshinService.saveWeapons(player));
                case "kickmode" -> send(player, KickService.toggleKickMode(player));
                case "punch" -> {
                    // Priority is time stop, then bullet time, then the normal punch; the first
                    // special handler that returns true takes the press and no message is sent.
                    if (ZioTimeStopService.triggerTimeStop(player))
                        return;
                    if (KabutoBulletService.tryBulletTime(player))
                        return;
                    send(player, KickService.doPunch(player));
                }
                case "kick" -> {
                    // Zi-O / Decade 专属踢击已处理时不再执行通用踢击
                    if (ZioKickController.tryKick(player)
                            || DecadeKickController.tryKick(player))
                        return;
                    { // diag
                        try {
                            // The diagnostic line is logged at info level but only when debug
                            // logging is on. Errors from the compat lookups are swallowed so the
                            // kick still goes ahead.
                            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                                GenericHenshinMod.LOGGER.info(
                                        "[KickDiag] kick: beltForm={} paused={} cooldown={} tick={} used='{}' kickMode={} transformed={}",
                                        KabutoBulletService.getCurrentFormRegName(player),
                                        TimeclockCompat.isTimePaused(player.level()),
                                        KrcCompat.getAbilityCooldown(player), KrcCompat.getAbilityTick(player),
                                        KrcKabutoCompat.getUsedAbility(player),
                                        HenshinConfig.kickMode(player.getUUID()), KrcCompat.isTransformed(player));
                        } catch (Throwable ignored) {
                        }
                    }
                    send(player, KickService.doKick(player));
                }
            }
        });
    }

    /**
     * A null reply means there is nothing to show the player.
     */
    private static void send(ServerPlayer player, Component message) {
        if (message == null) return;

        // 不显示带冷却/禁用语义的消息
        ComponentContents contents = message.getContents();
        // Only translatable messages are checked against the hidden keys; literal messages are
        // always sent.
        if (contents instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if ("message.generic_henshin.kick_cooldown".equals(key)
                    || "message.generic_henshin.energy_insufficient".equals(key)
                    || "message.generic_henshin.penalty_equip_lock".equals(key)) return;
        }

        // Sends the reply to the player's chat as a system message.
        player.sendSystemMessage(message);
    }
}
