// Stand-in for Minecraft 1.21.1: ClientLevel. Single-player: the client's own player is its one entity,
// every other entity is looked up in the server level.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    /** Stand-in constructor: the client's view of {@code serverLevel}. */
    public ClientLevel(ServerLevel serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }

    @Override
    public Entity getEntity(int id) {
        Entity e = super.getEntity(id);
        return e != null ? e : serverLevel.getEntity(id);
    }

    @Override
    public long getGameTime() { return serverLevel.getGameTime(); }
}
