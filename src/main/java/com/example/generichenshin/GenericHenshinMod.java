/*
 * Entry point for the mod, run once by the loader with the mod event bus. The constructor attaches
 * the mob-effect DeferredRegister to that bus and registers the server-side service classes on the
 * game event bus. It also adds mod-bus listeners for entity attribute modification and payload
 * registration. On the client distribution only, it adds the key-mapping, client-setup and
 * GUI-layer listeners, the client event classes and the config screen factory. The attribute
 * listener walks every registered entity type and gives each one detected as a rider mob an
 * ABILITY_METER attribute with base value 300.
 */
package com.example.generichenshin;

import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.ClientHudOverlay;
import com.example.generichenshin.client.ClientRegistration;
import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.command.HenshinCommands;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.MobChampionCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.effect.PenaltyCooldownEffect;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.network.NetworkHandler;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.MobSkillService;
import com.example.generichenshin.service.PenaltyService;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Henshin 入口。
 *
 * <p>入口职责：注册 DeferredRegister 和挂 NeoForge.EVENT_BUS 上的服务类。
 * 逻辑拆在 {@code compat} / {@code service} / {@code client} 等子包里。
 */
@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    /**
     * Serves as the namespace of the effect register and the logger name, so registered ids take
     * the form "generic_henshin:<name>".
     */
    public static final String MODID = "generic_henshin";
    public static final String COMMAND = "generic_henshin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    // ============================================================
    // Mob effects
    // ============================================================
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MODID);

    /**
     * 变身罚时效果。
     */
    public static final Supplier<MobEffect> PENALTY_COOLDOWN =
            MOB_EFFECTS.register("penalty_cooldown", PenaltyCooldownEffect::new);

    /**
     * The bus parameter is the mod event bus, not NeoForge.EVENT_BUS, and every listener or
     * register added through it must be attached during construction, before the loader fires the
     * matching mod-bus events.
     */
    public GenericHenshinMod(IEventBus bus) {
        // ============================================================
        // Register
        // ============================================================
        MOB_EFFECTS.register(bus);

        // ============================================================
        // Server-side services (onto NeoForge.EVENT_BUS)
        // ============================================================
        NeoForge.EVENT_BUS.register(HenshinCommands.class);
        // Passing a Class rather than an instance subscribes only that class's static
        // @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(HenshinService.class);
        NeoForge.EVENT_BUS.register(KickService.class);
        NeoForge.EVENT_BUS.register(PenaltyService.class);
        NeoForge.EVENT_BUS.register(HenshinConfig.class);
        NeoForge.EVENT_BUS.register(KabutoBulletService.class);
        NeoForge.EVENT_BUS.register(MobChampionCompat.class);
        // EntityAttributeModificationEvent 是 mod-bus 事件（不是 NeoForge.EVENT_BUS），
        // 必须 listen 在 mod bus。
        bus.addListener(GenericHenshinMod::onEntityAttributeModification);

        // 注册自定义 payload
        bus.addListener(NetworkHandler::registerPayloads);

        // ============================================================
        // Client-only
        // ============================================================
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // These registrations sit behind the dist check so a dedicated server never wires up
            // the client-only classes.
            bus.addListener(ClientRegistration::registerKeyMappings);
            bus.addListener(ClientRegistration::onClientSetup);
            bus.addListener(ClientHudOverlay::onRegisterGuiLayers);
            NeoForge.EVENT_BUS.register(ClientGameEvents.class);
            NeoForge.EVENT_BUS.register(ClientHudOverlay.class);
            // 配置界面：IConfigScreenFactory 的参数是 (container, parent)
            ModLoadingContext.get().registerExtensionPoint(
                    IConfigScreenFactory.class,
                    () -> (container, parent) -> GenericHenshinConfigScreen.create(parent)
            );
        }

        // The KRC check result is only logged here; the constructor goes on the same way whatever
        // it returns.
        LOGGER.info("Generic Henshin loaded. KRC present: {}", KrcCompat.quickCheck());

        // Called last, after every other registration, and given the mod bus so it can attach its
        // own listeners.
        MightyCombatService.init(bus);
    }

    /**
     * 给 KRC 骑士 mob 的 EntityType 注册 ABILITY_METER 属性（默认值 300）。
     *
     * <p>在 mod bus 上挂（不是 NeoForge.EVENT_BUS）—— EntityAttributeModificationEvent
     * 是 mod-bus 事件。
     */
    private static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
        // If the attribute cannot be resolved, the method logs a warning and returns, so no entity
        // type receives the meter.
        var abilityMeter = KrcCompat.getAbilityMeterAttribute();
        if (abilityMeter == null) {
            LOGGER.warn("Rider mob skill: KRC ABILITY_METER attribute not found, mob skills may not work.");
            return;
        }
        // 给所有 KRC 骑士 mob 加 ABILITY_METER
        int added = 0;
        // EntityType is used raw here, so one loop covers every registered type whatever its
        // entity class.
        for (EntityType type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // A type counts as a rider when either its full registry id string (namespace:path) or
            // the simple name of its base class matches, so a match on either test is enough.
            boolean isRider = MobChampionsLink.isKrcMobTypeId(id)
                    || MobSkillService
                            .isRiderMobClassName(type.getBaseClass().getSimpleName());
            if (isRider) {
                // 300.0 becomes the attribute's base value for that type.
                event.add(type, abilityMeter, 300.0);
                added++;
            }
        }
        // The count covers types from both matching tests, so it can be nonzero even if none of
        // them come from the KRC namespace.
        LOGGER.info("Rider mob skill: added ABILITY_METER to {} KRC rider mob types.", added);
    }
}
