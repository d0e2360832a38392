// Stand-in for Minecraft 1.21.1: ClientPacketListener, the client's end of the integrated server connection.
package net.minecraft.client.multiplayer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    /** Stand-in constructor: {@code serverPlayer} is this client's player on the server. */
    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** Runs the command (without its slash) on the server as this client's player. */
    public void sendCommand(String command) {
        // Runs the command on the server straight away; the game instead sends a command packet
        // for the server to run.
        serverPlayer.server.getCommands().performPrefixedCommand(
                new CommandSourceStack(serverPlayer.server, serverPlayer), command);
    }
}
