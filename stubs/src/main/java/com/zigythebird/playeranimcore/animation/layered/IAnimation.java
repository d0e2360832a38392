// Stand-in for the player animation library (playeranimcore): one animation layer.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
    boolean isActive();

    /** Advances the layer by one tick. */
    void tick();
}
