// Stand-in for Minecraft 1.21.1: GuiGraphics; each draw call prints one [draw] line.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.main.Out;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Window window;

    public GuiGraphics(Window window) { this.window = window; }

    public int guiWidth() { return window.getGuiScaledWidth(); }

    public int guiHeight() { return window.getGuiScaledHeight(); }

    public int drawString(Font font, String text, int x, int y, int color) {
        Out.line("draw", "text \"" + text + "\" at " + x + "," + y + " color " + Integer.toHexString(color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text) / 2, y, color);
    }

    /**
     * u, v and the texture size are ignored; the game samples its region from them.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        Out.line("draw", "image " + texture + " at " + x + "," + y + " size " + width + "x" + height);
    }

    /**
     * Corners print as passed; the game swaps them so either order fills alike.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        Out.line("draw", "fill " + x1 + "," + y1 + " to " + x2 + "," + y2 + " color " + Integer.toHexString(color));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        Out.line("draw", "item " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + x + "," + y);
    }
}
