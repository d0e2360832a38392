/*
 * Registers a HUD layer drawn above all others. While the local player is transformed, it shows a
 * switch-form preview in the lower left, and in kick mode it also shows two ability slots with
 * icons and cooldown shading. The transform state, the hide flags and both icons are recomputed
 * only after a configured tick interval or when the local player's equipment changes, and are
 * reused between frames. Cooldowns, kick mode and the previewed form id come from the
 * ClientGameEvents static state. Rider logos and preview items are looked up once per key and kept
 * in maps.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public final class ClientHudOverlay {
    /**
     * The holder is an 18x18 frame drawn behind each 14x14 icon.
     */
    private static final ResourceLocation HOLDER = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/hud/ability_overlay.png");
    private static final ResourceLocation PUNCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation ZIO_WATCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");

    // 每个 riderName 独立缓存图标
    private static final Map<String, ResourceLocation> RIDER_ICON_CACHE = new HashMap<>();
    // 缓存 formId -> 展示物品
    private static final Map<String, ItemStack> PREVIEW_ITEM_CACHE = new HashMap<>();

    // 缓存变身状态和能力可用性避免每帧调用 KRC 反射
    private static boolean transformedCache = false;
    /**
     * Player tickCount at the last refresh; -1 forces a refresh on the next frame.
     */
    private static long lastCheckTick = -1L;
    private static boolean hidePunchCache = false;
    private static boolean hideKickCache = false;
    private static ResourceLocation punchIconCache;
    private static ResourceLocation kickIconCache;

    private ClientHudOverlay() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("generic_henshin", "henshin_hud"), ClientHudOverlay::render);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // 事件只在服务端触发：按 UUID 认出本地玩家（单人游戏的内置服务端）
        LocalPlayer local = Minecraft.getInstance().player;
        // Resetting the marker to -1 makes the next render recompute everything whatever the
        // interval.
        if (local != null && event.getEntity().getUUID().equals(local.getUUID())) lastCheckTick = -1L;
    }

    private static void render(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!HenshinConfig.isHudEnabled()) return;

        LocalPlayer player = mc.player;
        long gameTime = player.tickCount;
        // 按配置的间隔才重新检查变身状态和能力可用性
        boolean needRefresh = lastCheckTick < 0 || (gameTime - lastCheckTick) < 0 || (gameTime - lastCheckTick) >= HenshinConfig.getHudTransformCheckInterval();
        if (needRefresh) {
            lastCheckTick = gameTime;
            transformedCache = KrcCompat.ensureInit() && KrcCompat.isTransformed(player);
            hidePunchCache = FormAbilityHelper.shouldHidePunch();
            hideKickCache = FormAbilityHelper.shouldHideKick();
            // The punch slot uses the form's slot-2 ability icon, which an active time stop skill
            // icon overrides. The kick slot uses the slot-1 ability icon, then the rider logo,
            // then the default kick icon.
            ResourceLocation punchIcon = getFormAbilityIcon(2, PUNCH_ICON);
            if (ZioTimeStopService.isTimeStopActive(player)) {
                ResourceLocation skillIcon = ZioTimeStopService.getSkillIcon(player);
                if (skillIcon != null) punchIcon = skillIcon;
            }
            punchIconCache = punchIcon;

            kickIconCache = getFormAbilityIcon(1, getRiderKickIcon(player));
        }
        // Nothing is drawn, not even the switch preview, while the cached state says the player is
        // not transformed.
        if (!transformedCache) return;

        // 切换模式预览图标（左下角），不限踢模式
        renderSwitchPreview(graphics, mc);
        if (!ClientGameEvents.isKickModeLocal()) return;

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // Slots sit at 22% of the width and 87.5% of the height, shifted 7 px to center a 14 px
        // icon. On a 480x270 GUI the punch slot is at (98, 229) and the kick slot is 41 px to its
        // right.
        int x = (int) (w * 0.22) - 7;
        int y = (int) (h * 0.875) - 7;

        if (!hidePunchCache) {
            drawSlot(graphics, x, y, punchIconCache, ClientGameEvents.punchCooldown);
        }
        if (!hideKickCache) {
            drawSlot(graphics, x + 41, y, kickIconCache, ClientGameEvents.kickCooldown);
        }
    }

    /**
     * 按 riderName 独立缓存,避免腰带变化时一直显示旧图标
     * 使用 Map 支持多个 rider,不会相互阻止查找
     */
    private static ResourceLocation getRiderKickIcon(LocalPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty()) return KICK_ICON;
        if (!KrcCompat.isBelt(belt.getItem())) return KICK_ICON;
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null || rider.isEmpty()) return KICK_ICON;

        // 按 riderName 独立缓存,支持腰带切换
        String key = rider.toLowerCase();
        ResourceLocation cached = RIDER_ICON_CACHE.get(key);
        if (cached != null) return cached;

        // 查找图标
        ResourceLocation logo = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/" + key + "_logo.png");
        ResourceLocation result = Minecraft.getInstance().getResourceManager()
            .getResource(logo).isPresent() ? logo : KICK_ICON;
        // The fallback is cached as well, so a missing logo is checked only once per rider.
        RIDER_ICON_CACHE.put(key, result);
        return result;
    }

    // 当前形态在该槽位有能力图标时使用它，否则使用默认图标
    private static ResourceLocation getFormAbilityIcon(int slot, ResourceLocation fallback) {
        // As called from render, slot 1 feeds the kick icon and slot 2 the punch icon.
        String ability = FormAbilityHelper.getClientAbility(slot);
        if (ability != null) {
            Object icon = FormAbilityHelper.getAbilityIcon(ability);
            if (icon != null) return (ResourceLocation) icon;
        }
        return fallback;
    }

    private static void renderSwitchPreview(GuiGraphics graphics, Minecraft mc) {
        if (!ClientGameEvents.isSwitchPreviewVisible()) return;
        String formId = ClientGameEvents.getPreviewFormId();
        if (formId == null) return;
        // Each form id resolves to an item only once; a barrier item gets a "?" label in place of
        // a translated name.
        ItemStack item = PREVIEW_ITEM_CACHE.computeIfAbsent(formId, ClientHudOverlay::itemFor);

        MutableComponent name = item.is(Items.BARRIER)
                ? Component.literal("?")
                : Component.translatable(item.getDescriptionId());
        int x = 4;
        // The panel sits 34 px above the scaled bottom edge, with the item drawn 2 px inside it
        // and the name in white 22 px to the right.
        int y = mc.getWindow().getGuiScaledHeight() - 34;
        graphics.renderItem(item, x + 2, y + 2);
        graphics.drawString(mc.font, name, x + 22, y + 6, 0xFFFFFF);
    }

    /**
     * An id that fails to parse throws and is caught, and an id missing from the registry gives
     * air; both end up as a barrier stack.
     */
    private static ItemStack itemFor(String formId) {
        try {
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
            if (it != null && it != Items.AIR) return new ItemStack(it);
        } catch (Throwable ignored) {}
        return new ItemStack(Items.BARRIER);
    }

    private static void drawSlot(GuiGraphics g, int x, int y, ResourceLocation icon, int cooldown) {
        // The holder is drawn 2 px up and left so the 14 px icon sits centered in its 18 px frame;
        // a positive cooldown covers the icon with translucent black.
        g.blit(HOLDER, x - 2, y - 2, 0.0F, 0.0F, 18, 18, 18, 18);
        g.blit(icon, x, y, 0.0F, 0.0F, 14, 14, 14, 14);
        if (cooldown > 0) g.fill(x, y, x + 14, y + 14, 0xAA000000);
    }
}
