// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerLevel (ticks its entities; particles print)
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Out;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    /** Stand-in constructor: the server's only level (the overworld). */
    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> players() { return getEntitiesOfClass(ServerPlayer.class, null, p -> true); }

    /** A player joins the level (posts EntityJoinLevelEvent). */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        Out.line("particle", String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d", type.getType(), x, y, z, count));
        return players().size();
    }

    /** One level tick: game time, then each entity's tick between EntityTickEvent.Pre (cancellable) and .Post; removed entities leave. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() && entities.remove(e.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }
}
