// Stand-in for the player animation library: what its mixin adds to client players.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.AnimationProcessor;

import net.minecraft.client.player.AbstractClientPlayer;

public interface IAnimatedPlayer {
    default PlayerAnimManager playerAnimLib$getAnimManager() {
        return PlayerAnimationAccess.getPlayerAnimManager((AbstractClientPlayer) this);
    }

    default AnimationProcessor playerAnimLib$getAnimProcessor() {
        return new AnimationProcessor(playerAnimLib$getAnimManager());
    }
}
