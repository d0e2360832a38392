// Stand-in for the player animation library: the layer factories every player's manager starts with.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {}

        private final List<Entry> factories = new ArrayList<>();

        private FactoryHolder() {}

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Entry(id, priority, factory));
        }

        /** Adds a layer from each factory to a new player's manager. */
        public void prepareAnimations(AbstractClientPlayer player, PlayerAnimManager manager,
                                      Map<ResourceLocation, IAnimation> layersById) {
            for (Entry entry : factories) {
                IAnimation layer = entry.factory().invoke(player);
                manager.addAnimLayer(entry.priority(), layer);
                layersById.put(entry.id(), layer);
            }
        }
    }
}
