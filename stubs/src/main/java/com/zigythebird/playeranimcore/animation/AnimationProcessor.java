// Stand-in for the player animation library (playeranimcore): drives a player's animation stack.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

public class AnimationProcessor {
    private final IAnimation animation;

    public AnimationProcessor(IAnimation animation) {
        this.animation = animation;
    }

    /** Advances the active animation one step. */
    public void handleAnimations(float partialTick, boolean fullTick) {
        animation.tick();
    }
}
