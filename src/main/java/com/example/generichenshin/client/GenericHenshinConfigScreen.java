/*
 * Builds a small settings screen with a toggle for the form-lock removal option and a done button
 * that returns to the screen it was opened from.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 模组列表里的配置界面：KRC 形态锁清除开关（改动即写入 settings.json）和完成按钮。
 */
public final class GenericHenshinConfigScreen extends Screen {
    /**
     * Screen that is shown again when this one closes.
     */
    private final Screen parent;

    private GenericHenshinConfigScreen(Screen parent) {
        super(Component.translatable("screen.generic_henshin.config"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new GenericHenshinConfigScreen(parent);
    }

    @Override
    protected void init() {
        // Both buttons are 200 wide, with their left edge at width / 2 - 100; on a 400 by 300
        // screen they sit at x 100, at y 126 and y 154.
        addRenderableWidget(Button.builder(formLockLabel(), button -> {
            // Flips the stored option, then rebuilds the label from the saved value, so the text
            // follows what HenshinConfig now reports.
            HenshinConfig.setRemoveFormLockEnabled(!HenshinConfig.isRemoveFormLockEnabled());
            button.setMessage(formLockLabel());
        }).bounds(width / 2 - 100, height / 2 - 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.generic_henshin.config.done"),
                button -> onClose()).bounds(width / 2 - 100, height / 2 + 4, 200, 20).build());
    }

    private static Component formLockLabel() {
        return Component.translatable(HenshinConfig.isRemoveFormLockEnabled()
                ? "screen.generic_henshin.config.remove_form_lock.on"
                : "screen.generic_henshin.config.remove_form_lock.off");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The title is drawn after super.render, so it appears over the background and the
        // widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
