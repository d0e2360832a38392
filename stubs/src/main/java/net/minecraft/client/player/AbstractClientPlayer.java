// Stand-in for Minecraft 1.21.1: AbstractClientPlayer (a player as the client sees it). The animation library's
// mixin makes client players IAnimatedPlayer at run time only; the launcher's client player is made that way.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /** Stand-in constructor: the name stands for the game profile. */
    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
