// Stand-in for the player animation library: a player's layers, ordered by priority, the factory ones also by id.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimManager implements IAnimation {
    private final List<Map.Entry<Integer, IAnimation>> layers = new ArrayList<>();
    private final Map<ResourceLocation, IAnimation> layersById = new HashMap<>();

    public PlayerAnimManager(AbstractClientPlayer player) {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(player, this, layersById);
    }

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(Map.entry(priority, layer));
        layers.sort(Map.Entry.comparingByKey());
    }

    /** The layer a factory registered under this id, or null. */
    public IAnimation getLayer(ResourceLocation id) {
        return layersById.get(id);
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(layer -> layer.getValue().isActive());
    }

    @Override
    public void tick() {
        layers.forEach(layer -> layer.getValue().tick());
    }
}
