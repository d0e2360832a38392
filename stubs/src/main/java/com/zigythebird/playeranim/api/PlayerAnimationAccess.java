// Stand-in for the player animation library: finds a client player's animation manager and layers.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAnimManager> MANAGERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    public static PlayerAnimManager getPlayerAnimManager(AbstractClientPlayer player) {
        return MANAGERS.computeIfAbsent(player, PlayerAnimManager::new);
    }

    public static IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        return getPlayerAnimManager(player).getLayer(id);
    }
}
