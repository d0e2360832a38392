// Stand-in for the player animation library (playeranimcore): what a layer's state handler answers.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE,
    STOP
}
