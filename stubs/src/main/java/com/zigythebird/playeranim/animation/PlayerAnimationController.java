// Stand-in for the player animation library: a layer that plays one triggered animation at a time.
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.main.Out;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimationController implements IAnimation {

    /** Namespace → the animation names its assets/<ns>/player_animations/*.json on the classpath define. */
    private static final Map<String, Set<String>> LOADED = new ConcurrentHashMap<>();

    /** Decides each tick whether the layer plays when nothing is triggered. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object data, Object animationSetter);
    }

    private final AbstractClientPlayer player;
    private final AnimationStateHandler handler;
    private ResourceLocation triggered;
    private float animTime;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    public boolean triggerAnimation(ResourceLocation newAnimation, float startAnimFrom) {
        if (!LOADED.computeIfAbsent(newAnimation.getNamespace(), PlayerAnimationController::load).contains(newAnimation.getPath())) {
            Out.line("anim", player.getName().getString() + " has no animation " + newAnimation);
            return false;
        }
        triggered = newAnimation;
        animTime = startAnimFrom;
        Out.line("anim", player.getName().getString() + " play " + newAnimation);
        return true;
    }

    public boolean stopTriggeredAnimation() {
        if (triggered == null) return false;
        Out.line("anim", player.getName().getString() + " stop " + triggered);
        triggered = null;
        return true;
    }

    /** No modifiers (speed, fade, mirror) in the stand-in. */
    public void removeAllModifiers() {}

    @Override
    public boolean isActive() {
        return triggered != null || handler.handle(this, null, null) == PlayState.CONTINUE;
    }

    @Override
    public void tick() {
        if (triggered != null) animTime++;
    }

    /** Like the library: each key of a file's "animations" object is one animation of that namespace. */
    private static Set<String> load(String namespace) {
        Set<String> names = new HashSet<>();
        try {
            Enumeration<URL> dirs = PlayerAnimationController.class.getClassLoader().getResources("assets/" + namespace + "/player_animations");
            while (dirs.hasMoreElements()) {
                try (Stream<Path> files = Files.list(Path.of(dirs.nextElement().toURI()))) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            names.addAll(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations").keySet());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("player animations of " + namespace + ": " + e, e);
        }
        return names;
    }
}
