// Stand-in for Minecraft 1.21.1: Minecraft, the client; the launcher's host fills in its player and level.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Out;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window();

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public Window getWindow() { return window; }

    public ResourceManager getResourceManager() { return ResourceManager.CLASSPATH; }

    /**
     * Unlike the game, this stub neither calls removed() on the old screen nor opens the title
     * screen for null without a level.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            Out.line("screen", "closed");
            return;
        }
        screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        Out.line("screen", "open " + screen.getTitle().getString());
    }
}
