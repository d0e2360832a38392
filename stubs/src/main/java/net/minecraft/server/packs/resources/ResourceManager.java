// Stand-in for Minecraft 1.21.1: ResourceManager; the client's resources are assets/<namespace>/<path> on the classpath.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager CLASSPATH = id -> ResourceManager.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath()) == null ? Optional.empty() : Optional.of(new Resource());

    Optional<Resource> getResource(ResourceLocation id);
}
