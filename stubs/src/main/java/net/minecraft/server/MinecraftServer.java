// Stand-in for Minecraft 1.21.1: net.minecraft.server.MinecraftServer (one level; tickServer runs one server tick)
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private final Commands commands = new Commands();
    private int tickCount;

    /** Stand-in constructor: a server for the world save folder {@code worldDir}. */
    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public ServerLevel overworld() { return overworld; }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public int getTickCount() { return tickCount; }

    /** Queues a task. As in Minecraft its tick is no delay: this server always has spare time, so it runs after the current tick's work. */
    public void tell(TickTask task) { pendingTasks.add(task); }

    /** One server tick: count, ServerTickEvent.Pre, the level's tick, ServerTickEvent.Post, then every task told. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        // Time left always reads true here; Minecraft's supplier reflects the tick's remaining
        // time.
        overworld.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        while (!pendingTasks.isEmpty()) pendingTasks.remove(0).run();
    }
}
