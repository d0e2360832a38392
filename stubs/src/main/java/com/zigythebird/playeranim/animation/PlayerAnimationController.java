// Stand-in for the player animation library: a layer that plays one triggered animation at a time.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.main.Out;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimationController implements IAnimation {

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
}
