package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client half of the player-animation pipeline: receives {@link PlayerAnimationPacket}s
 * and triggers the named animation on the target player's kuuga animation layer.
 */
public final class PlayerAnimationClient {

    /** Layer id our animation controller is attached under. */
    public static final ResourceLocation KUUGA_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_layer");

    /** Priority of the kuuga animation layer. */
    private static final int KUUGA_LAYER_PRIORITY = 18_500;

    /**
     * Set only after registerFactory returns, so a registration that throws leaves this false and
     * a later call tries again.
     */
    private static volatile boolean factoryRegistered = false;

    /** Layers attached by hand (no factory layer): the library's id lookup does not see them. */
    private static final Map<AbstractClientPlayer, PlayerAnimationController> MANUAL_LAYERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Last observed {@code player.tickCount} per player id, used to detect a client tick
     * that did not advance.
     */
    private static final Map<Integer, Integer> LAST_TICK_COUNT = new ConcurrentHashMap<>();
    /** One-time marker so the keep-alive logs on first engage rather than every tick. */
    private static volatile boolean timePauseLogged = false;

    private PlayerAnimationClient() {}

    /** Apply the play-animation packet: look up the target player's layer, reset its modifiers, play. */
    public static void handle(PlayerAnimationPacket packet, IPayloadContext ctx) {
        // enqueueWork runs the body on the client main thread, where the level and the players'
        // animation layers are read and changed.
        ctx.enqueueWork(() -> {
            // Catching Throwable here keeps a failed animation from propagating into the network
            // handler; it is only logged.
            try {
                // Resolve the target player strictly from the packed entity id; it may be
                // the local player or another player's avatar in our ClientLevel.
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return;
                Entity target = mc.level.getEntity(packet.entityId());
                if (!(target instanceof AbstractClientPlayer player)) {
                    GenericHenshinMod.LOGGER.warn(
                            "PlayerAnimationClient: entity {} not an AbstractClientPlayer",
                            packet.entityId());
                    return;
                }

                // Make sure our layer is attached.
                ensureLayer(player);

                // ensureLayer has just run, so this finds either the factory layer or the one
                // attached by hand; a null result falls through to the warning below.
                IAnimation layer = layerOf(player);
                if (layer instanceof PlayerAnimationController controller) {
                    // Clear the modifiers left by an earlier trigger so the new animation does not
                    // inherit them.
                    controller.removeAllModifiers();
                    boolean loaded = controller.triggerAnimation(
                            ResourceLocation.fromNamespaceAndPath(
                                    "generic_henshin", packet.animationName()),
                            kickPrepSpeed(packet.animationName()));
                    GenericHenshinMod.LOGGER.info(
                            "Kuuga player animation '{}' -> {} (loaded={})",
                            packet.animationName(), player.getName().getString(), loaded);
                } else {
                    // The layer isn't a PlayerAnimationController, so there is nothing we
                    // know how to configure.
                    GenericHenshinMod.LOGGER.warn(
                            "Kuuga animation layer missing for {} (layer={})",
                            player.getName().getString(), layer);
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn(
                        "PlayerAnimationClient failed to play {}: {}",
                        packet.animationName(), t.toString());
            }
        });
    }

    /** Apply the stop-animation packet: stop the target player's triggered animation. */
    public static void handleStop(StopPlayerAnimationPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return;
                Entity target = mc.level.getEntity(packet.entityId());
                // handleStop never attaches a layer, so a player that never got a play packet has
                // nothing to stop and is silently skipped.
                if (!(target instanceof AbstractClientPlayer player)) return;
                IAnimation layer = layerOf(player);
                if (layer instanceof PlayerAnimationController controller) {
                    boolean stopped = controller.stopTriggeredAnimation();
                    GenericHenshinMod.LOGGER.info(
                            "Stopped kuuga henshin animation for {} (stopped={})",
                            player.getName().getString(), stopped);
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn(
                        "PlayerAnimationClient failed to stop animation: {}", t.toString());
            }
        });
    }

    /**
     * If a client-side player dies while a henshin animation is still playing, stop the
     * animation immediately.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        try {
            // Drop the tick-freeze record for this player.
            LAST_TICK_COUNT.remove(player.getId());

            IAnimation layer = layerOf(player);
            if (layer instanceof PlayerAnimationController controller) {
                controller.stopTriggeredAnimation();
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("PlayerAnimationClient death cleanup failed: {}", t.toString());
        }
    }

    /**
     * If the local player's {@code tickCount} hasn't advanced since the last client tick,
     * the entity tick is being skipped (e.g. by time manipulation). Explicitly advance the
     * animation so the pose keeps playing.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.level == null) return;
            int id = player.getId();
            int currentTick = player.tickCount;
            // At spawn the tickCount is 0 — nothing to compare against yet.
            if (currentTick <= 0) {
                LAST_TICK_COUNT.remove(id);
                return;
            }
            // put returns the previous value, and the comparison below unboxes it to compare
            // numbers, not Integer identity.
            Integer prev = LAST_TICK_COUNT.put(id, currentTick);
            // The keep-alive needs two consecutive client ticks with the same count; the first
            // tick seen for an id only records it.
            if (prev == null || prev != currentTick) {
                // Tick advanced (or this is the first observed tick for this id) —
                // the normal path is running, so reset the log-once marker.
                timePauseLogged = false;
                return;
            }
            // Counter is frozen: explicitly advance the animation so the kuuga pose
            // keeps progressing.
            advanceFrozenAnimation(player);
        } catch (Throwable t) {
            // Silent — any exception in this handler must not crash the ClientTickEvent bus.
        }
    }

    /**
     * Advance the player's animation processor while the normal tick is frozen.
     */
    private static void advanceFrozenAnimation(LocalPlayer player) {
        try {
            if (!(player instanceof IAnimatedPlayer animated))
                return;
            PlayerAnimManager manager =
                    animated.playerAnimLib$getAnimManager();
            // With no active manager there is nothing to advance, and the log marker stays unset
            // until an animation is actually running.
            if (manager == null || !manager.isActive()) return;
            if (!timePauseLogged) {
                timePauseLogged = true;
                GenericHenshinMod.LOGGER.info(
                        "Player animation keep-alive engaged (time manipulation detected,"
                                + " timeScale={})",
                        TimeclockCompat.getTimeScale(
                                player.level()));
            }
            // This advances the animation processor from the client tick, because the entity tick
            // that would normally do it is not running.
            animated.playerAnimLib$getAnimProcessor()
                    .handleAnimations(0.0f, /*isRendering*/ true);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug(
                    "Player animation keep-alive failed: {}", t.toString());
        }
    }

    /**
     * Register the henshin player-animation layer factory. Safe to call multiple times.
     */
    public static void registerLayerFactory() {
        if (factoryRegistered) return;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY
                .registerFactory(
                        KUUGA_LAYER_ID,
                        KUUGA_LAYER_PRIORITY,
                        player -> new PlayerAnimationController(player,
                                (controller, data, animSetter) -> PlayState.STOP));
        factoryRegistered = true;
        GenericHenshinMod.LOGGER.info("Registered kuuga player animation layer factory");
    }

    /**
     * Make sure the player has our animation layer attached.
     *
     * <ol>
     *   <li>Check for our layer.</li>
     *   <li>If missing, resolve the player's animation manager and manually construct +
     *       add our {@link PlayerAnimationController} at our layer priority.</li>
     * </ol>
     */
    private static void ensureLayer(AbstractClientPlayer player) {
        IAnimation existing = layerOf(player);
        // Returning early keeps repeated play packets from stacking a second controller on the
        // same player.
        if (existing instanceof PlayerAnimationController) return;

        // Attach a fresh controller and remember it, as the id lookup cannot find it.
        PlayerAnimManager manager =
                PlayerAnimationAccess.getPlayerAnimManager(player);
        PlayerAnimationController attached = new PlayerAnimationController(player,
                (controller, data, animSetter) -> PlayState.STOP);
        manager.addAnimLayer(KUUGA_LAYER_PRIORITY, attached);
        // The map is weak on the player object: the entry goes once that object is unreachable,
        // and a new player object for the same entity gets its own layer.
        MANUAL_LAYERS.put(player, attached);
        GenericHenshinMod.LOGGER.info(
                "Manually attached kuuga animation layer to {}",
                player.getName().getString());
    }

    /** Our layer: the factory one under {@link #KUUGA_LAYER_ID}, else the one attached by hand. */
    private static IAnimation layerOf(AbstractClientPlayer player) {
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
        // Prefer the factory layer; the manual map is only the fallback and returns null when
        // neither exists.
        return layer != null ? layer : MANUAL_LAYERS.get(player);
    }

    /**
     * Playback speed for a triggered animation; currently always normal (1.0x) speed.
     */
    private static float kickPrepSpeed(String animationName) {
        return 1.0f;
    }
}
