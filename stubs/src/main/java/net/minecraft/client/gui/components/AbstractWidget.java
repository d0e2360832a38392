// Stand-in for Minecraft 1.21.1: AbstractWidget (a labelled box on a screen).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Out;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /**
     * Prints class, label, place and size as one line; Minecraft's widget draws itself instead.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Out.line("draw", getClass().getSimpleName().toLowerCase() + " \"" + message.getString() + "\" at " + x + "," + y
                + " size " + width + "x" + height);
    }

    public void onClick(double mouseX, double mouseY) {}
}
