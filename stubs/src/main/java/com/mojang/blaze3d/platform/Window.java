// Stand-in for Minecraft 1.21.1 (Blaze3D): Window, a fixed 1920x1080 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() { return 1L; }

    public int getGuiScaledWidth() { return 960; }

    public int getGuiScaledHeight() { return 540; }
}
