/*
 * Turns key presses into server requests each client tick: transform, save, kick mode toggle,
 * punch and kick. It also runs a hold-to-switch form mode. Holding the next-form key (with Ctrl
 * when the config requires it) enters the mode, scroll events move a preview index, and releasing
 * the key sends either the chosen form or the one after the current form. The preview list, index,
 * mode flags, transient ticks, kick mode and cooldowns are static state that the HUD overlay reads
 * through the public accessors. Key mappings from another mod are found by reflection only when
 * first needed.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientGameEvents {
    private ClientGameEvents() {}

    /**
     * Flipped here when the kickmode request is sent; the HUD reads it to decide whether the punch
     * and kick slots are drawn.
     */
    private static boolean kickModeLocal = false;
    public static boolean isKickModeLocal() { return kickModeLocal; }
    public static void setKickModeLocal(boolean v) { kickModeLocal = v; }
    /**
     * Both cooldowns are overwritten each handled tick from the same ability cooldown, so
     * kickCooldown equals punchCooldown after every tick.
     */
    public static int punchCooldown = 0;
    public static int kickCooldown = 0;

    /**
     * Filled by initKrcKeys; null means not found yet, and the lookup is retried on each use while
     * it stays null.
     */
    private static KeyMapping krcAbilityKeyOne;
    private static KeyMapping krcAbilityKeyTwo;

    // 手动变身切换模式
    private static boolean switchModeActive = false;  // 是否在切换模式中
    private static boolean switchScrollUsed = false;   // 切换模式中是否用过滚轮
    /**
     * Scrolling can push this negative or past the end of the list; getPreviewFormId wraps it.
     */
    private static int switchPreviewIndex = 0;
    // 切换结束后预览HUD的停留tick
    private static int switchTransientTicks = 0;

    /**
     * Replaced as a whole by setPreviewFormIds; an empty list hides the preview and makes a
     * release fall back to the command.
     */
    private static List<String> switchPreviewFormIds = new ArrayList<>();
    private static String switchCurrentFormId = null;

    /**
     * Keeps its own copy of the list, turns a null list into an empty one and an empty id into
     * null, and resets the index only when it is at or past the new end.
     */
    public static void setPreviewFormIds(List<String> forms, String currentFormId) {
        switchPreviewFormIds = forms == null ? new ArrayList<>() : new ArrayList<>(forms);
        switchCurrentFormId = (currentFormId == null || currentFormId.isEmpty()) ? null : currentFormId;
        if (switchPreviewIndex >= switchPreviewFormIds.size()) switchPreviewIndex = 0;
    }

    public static boolean isSwitchPreviewVisible() {
        return (switchModeActive || switchTransientTicks > 0)
                && HenshinConfig.isSwitchPreviewHud()
                && !switchPreviewFormIds.isEmpty();
    }

    public static String getPreviewFormId() {
        if (switchPreviewFormIds.isEmpty()) return null;
        int size = switchPreviewFormIds.size();
        // The double modulo maps any index into range: with size 3, index -1 gives ((-1 % 3) + 3)
        // % 3 = 2, and index 4 gives 1.
        int idx = ((switchPreviewIndex % size) + size) % size;
        return switchPreviewFormIds.get(idx);
    }

    /**
     * Returns the entry after the current form and wraps at the end, so current index 2 of 3
     * yields 0. An unknown or unlisted current form yields 1, or 0 when the list has a single
     * entry.
     */
    private static int nextSwitchPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) return 0;
        if (switchCurrentFormId != null) {
            int cur = switchPreviewFormIds.indexOf(switchCurrentFormId);
            if (cur >= 0) return (cur + 1) % switchPreviewFormIds.size();
        }
        return 1 % switchPreviewFormIds.size();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is handled while a screen is open, so presses, the switch mode release and the
        // transient countdown all wait until the screen closes.
        if (mc.screen != null) return;
        ClientPacketListener conn = mc.getConnection();
        if (conn == null || mc.player == null) return;
        long handle = mc.getWindow().getWindow();
        boolean sneakHeld = InputConstants.isKeyDown(handle, InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(handle, InputConstants.KEY_RSHIFT);
        boolean ctrlHeld = InputConstants.isKeyDown(handle, InputConstants.KEY_LCONTROL)
                || InputConstants.isKeyDown(handle, InputConstants.KEY_RCONTROL);

        if (ClientModEvents.HENSHIN.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("transform"));
        }
        if (ClientModEvents.SAVE_WEAPON.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("save"));
        }
        // consumeClick runs before the sneak check, so a press without Shift is thrown away and
        // not kept for later.
        if (ClientModEvents.KICK_TOGGLE.consumeClick() && sneakHeld) {
            // Also drains a pending press on the reflected first ability key; the result is
            // ignored.
            consumeKrcAbilityKeyOne();
            kickModeLocal = !kickModeLocal;
            PacketDistributor.sendToServer(new ActionRequestPacket("kickmode"));
        }

        // 按住切换形态键进入切换模式（配置要求时还需按住 Ctrl），滚轮选择，松开后应用
        boolean nextFormDown = ClientModEvents.NEXT_FORM.isDown();
        boolean menuActive;
        if (HenshinConfig.isMouseWheelSwitchRequiresHold()) {
            menuActive = ctrlHeld && nextFormDown;
        } else {
            menuActive = nextFormDown;
        }
        // Entering the mode starts the preview at the current form; indexOf gives -1 for a null or
        // unlisted id, which Math.max turns into 0.
        if (menuActive && !switchModeActive) {
            switchModeActive = true;
            switchScrollUsed = false;
            switchPreviewIndex = Math.max(0, switchPreviewFormIds.indexOf(switchCurrentFormId));
            switchTransientTicks = 0;
            GenericHenshinMod.LOGGER.info("Switch mode enter, forms={}", switchPreviewFormIds.size());
        }
        if (!menuActive && switchModeActive) {
            // If scrolling happened but release-to-apply is off, the scroll handler has already
            // sent each choice, so the release only leaves the mode.
            if (switchScrollUsed && HenshinConfig.isSwitchOnKeyRelease()) {
                String target = getPreviewFormId();
                GenericHenshinMod.LOGGER.info("Switch release send form={}", target);
                if (target != null) {
                    // 松键时发送所选形态
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(target));
                }
                switchTransientTicks = 0;
            } else if (!switchScrollUsed) {
                // 滚轮未变更：松开按键时顺延一格发送一次（+1），并保持短期提示
                String forcedTarget = null;
                if (!switchPreviewFormIds.isEmpty()) {
                    switchPreviewIndex = nextSwitchPreviewIndex();
                    forcedTarget = getPreviewFormId();
                }
                if (forcedTarget != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(forcedTarget));
                } else {
                    // 备用：无预览列表时走原有命令兜底
                    consumeKrcAbilityKeyTwo();
                    conn.sendCommand("generic_henshin next");
                }
                // 短暂显示 2s（40 tick）
                switchTransientTicks = 40;
            }
            switchModeActive = false;
            switchScrollUsed = false;
        }
        // The countdown starts in the same tick it is set, so 40 becomes 39 at once; holding the
        // key again pauses it.
        if (!menuActive && switchTransientTicks > 0) {
            switchTransientTicks--;
        }

        // Both keys are drained every tick even outside kick mode, so presses made while it is
        // off, or with Shift or Ctrl held, are dropped and not sent later.
        boolean punchDown = ClientModEvents.PUNCH.consumeClick();
        boolean kickDown = ClientModEvents.KICK.consumeClick();
        if ((punchDown || kickDown) && GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.info("[KickDiag] client key: punch={} kick={} kickModeLocal={} localTickCount={} timePaused={}",
                    punchDown, kickDown, kickModeLocal, mc.player.tickCount, TimeclockCompat.isTimePaused(mc.level));
        }
        if (kickModeLocal && !sneakHeld && !ctrlHeld) {
            if (punchDown) {
                PacketDistributor.sendToServer(new ActionRequestPacket("punch"));
            }
            if (kickDown) {
                PacketDistributor.sendToServer(new ActionRequestPacket("kick"));
            }
        }
        punchCooldown = getKrcAbilityCooldown(mc.player);
        kickCooldown = punchCooldown;
    }


    /**
     * 切换模式中的滚轮拦截：
     * - 滚轮移动预览形态索引
     * - 未开启松键切换时立即发送所选形态
     */
    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        if (!switchModeActive || switchPreviewFormIds.isEmpty()) return;
        double delta = event.getScrollDeltaY();
        if (delta == 0) return;

        // Scrolling up gives a positive delta and moves back one entry; scrolling down moves
        // forward.
        int dir = delta > 0 ? -1 : 1;
        switchPreviewIndex = switchPreviewIndex + dir;
        switchScrollUsed = true;
        GenericHenshinMod.LOGGER.info("Switch scroll captured, index={}", switchPreviewIndex);
        // 未开启松键切换时立即提交服务器
        if (!HenshinConfig.isSwitchOnKeyRelease()) {
            String target = getPreviewFormId();
            if (target != null) {
                PacketDistributor.sendToServer(new FormSwitchRequestPacket(target));
            }
        }
        // Cancelling keeps the scroll from reaching normal handling such as hotbar selection while
        // the mode is active.
        event.setCanceled(true);
    }

    /**
     * Reads two static KeyMapping fields through the INSTANCE object of the named class. Any
     * failure, including the class being absent, is logged at debug level and leaves both fields
     * null.
     */
    private static void initKrcKeys() {
        try {
            Class<?> bindings = Class.forName("com.kelco.kamenridercraft.client.KeyBindings");
            Object instance = bindings.getField("INSTANCE").get(null);
            Field one = bindings.getField("AbilityKeyOne");
            Field two = bindings.getField("AbilityKeyTwo");
            krcAbilityKeyOne = (KeyMapping) one.get(instance);
            krcAbilityKeyTwo = (KeyMapping) two.get(instance);
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("Cannot reflect KRC keybindings: {}", e.toString());
            krcAbilityKeyOne = null;
            krcAbilityKeyTwo = null;
        }
    }

    private static boolean consumeKrcAbilityKeyTwo() {
        if (krcAbilityKeyTwo == null) initKrcKeys();
        return krcAbilityKeyTwo != null && krcAbilityKeyTwo.consumeClick();
    }

    private static boolean consumeKrcAbilityKeyOne() {
        if (krcAbilityKeyOne == null) initKrcKeys();
        return krcAbilityKeyOne != null && krcAbilityKeyOne.consumeClick();
    }

    /**
     * Returns 0 when there is no player; otherwise the value comes straight from KrcCompat.
     */
    private static int getKrcAbilityCooldown(LocalPlayer player) {
        if (player == null) return 0;
        return KrcCompat.getAbilityCooldown(player);
    }
}
