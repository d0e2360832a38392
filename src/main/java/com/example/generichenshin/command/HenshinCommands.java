/*
 * Registers the next subcommand under the mod's command root. It asks HenshinService for the form
 * after the current one and hands that id to the normal switch request.
 */
package com.example.generichenshin.command;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.HenshinService;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /generic_henshin next}：切换到下一个形态（客户端无预览列表时的兜底）。 */
public final class HenshinCommands {
    private HenshinCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal(GenericHenshinMod.COMMAND)
                .then(Commands.literal("next").executes(ctx -> {
                    // Throws for a source that is not a player, which Brigadier reports as a
                    // command failure.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    String next = HenshinService.nextFormId(player);
                    // A null id means no form can be chosen; this is reported with the no_belt
                    // message and result 0, while success returns 1.
                    if (next == null) {
                        ctx.getSource().sendFailure(Component.translatable("message.generic_henshin.no_belt"));
                        return 0;
                    }
                    HenshinService.handleSwitchRequest(player, next);
                    return 1;
                })));
    }
}
