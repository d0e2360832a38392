// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerPlayer (chat, action bar and the death message print)
package net.minecraft.server.level;

import net.minecraft.client.main.Out;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    /** Stand-in constructor: the name stands for the game profile (the UUID is the offline one for it). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public boolean setGameMode(GameType gameMode) {
        if (gameMode == gameType) return false;
        gameType = gameMode;
        return true;
    }

    /** A player's death shows in chat. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) Out.line("chat", getName().getString() + " died");
    }

    public void sendSystemMessage(Component message) { Out.line("chat", message.getString()); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { Out.line(actionBar ? "actionbar" : "chat", message.getString()); }
}
