// Stand-in for Minecraft 1.21.1: LocalPlayer (the client's own player; damage is the server's business).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.damagesource.DamageSource;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    /** Stand-in constructor. */
    public LocalPlayer(ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.connection = connection;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }
}
