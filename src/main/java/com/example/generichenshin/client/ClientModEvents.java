/*
 * Declares the mod's six key mappings, bound by default to H, J, G, V, F and R, all grouped in one
 * controls category.
 */
package com.example.generichenshin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * 模组按键：由 {@link ClientRegistration#registerKeyMappings} 注册，{@link ClientGameEvents} 每 tick 读取。
 */
public final class ClientModEvents {
    private ClientModEvents() {}

    /**
     * Translation key of the category that every mapping below is listed under.
     */
    public static final String CATEGORY = "key.categories.generic_henshin";

    public static final KeyMapping HENSHIN = key("henshin", InputConstants.KEY_H);
    public static final KeyMapping SAVE_WEAPON = key("save_weapon", InputConstants.KEY_J);
    /** Shift + 此键切换踢击模式。 */
    public static final KeyMapping KICK_TOGGLE = key("kick_toggle", InputConstants.KEY_G);
    /** 按住（配置要求时加 Ctrl）+ 滚轮选择形态，单击切到下一形态。 */
    public static final KeyMapping NEXT_FORM = key("next_form", InputConstants.KEY_V);
    public static final KeyMapping PUNCH = key("punch", InputConstants.KEY_F);
    public static final KeyMapping KICK = key("kick", InputConstants.KEY_R);

    /**
     * Builds a mapping whose translation key is key.generic_henshin. plus the name, so henshin
     * becomes key.generic_henshin.henshin.
     */
    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping("key.generic_henshin." + name, keyCode, CATEGORY);
    }
}
