// Stand-in for Minecraft 1.21.1 (Blaze3D): InputConstants; the keyboard state is a set of held key codes.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    public static final int KEY_F = 70, KEY_G = 71, KEY_H = 72, KEY_J = 74, KEY_R = 82, KEY_V = 86, KEY_LSHIFT = 340, KEY_LCONTROL = 341, KEY_RSHIFT = 344, KEY_RCONTROL = 345;

    /** Key codes held down right now (the launcher's keyboard). */
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }
}
