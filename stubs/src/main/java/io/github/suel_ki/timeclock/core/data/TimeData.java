// Stand-in for the Timeclock mod: one TimeData per level; pause and bullet time run for their ability ticks.
package io.github.suel_ki.timeclock.core.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.main.Out;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class TimeData {
    public enum AbilityType { BULLET, PAUSE }

    /** Keyed by dimension: the client and server level of one dimension share their data. */
    private static final Map<ResourceKey<Level>, TimeData> DATA = new HashMap<>();

    private final Set<UUID> whitelist = new HashSet<>();
    private LivingEntity timeManipulator;
    private int pauseTicks;
    private int bulletTicks;
    private float virtualTickrate = 20f;
    private boolean paused;

    public static Optional<TimeData> get(Level level) {
        return Optional.of(DATA.computeIfAbsent(level.dimension(), key -> new TimeData()));
    }

    /** Counts each level's pause and bullet time down; each ends by itself. */
    public static void onServerTick(ServerTickEvent.Post event) {
        for (TimeData data : DATA.values()) {
            if (data.pauseTicks > 0 && --data.pauseTicks == 0) {
                data.paused = false;
                Out.line("time", "PAUSE ended");
            }
            if (data.bulletTicks > 0 && --data.bulletTicks == 0) {
                data.virtualTickrate = 20f;
                Out.line("time", "BULLET ended");
            }
        }
    }

    /** While time is paused, an entity neither whitelisted nor the time manipulator does not tick. */
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        TimeData data = DATA.get(e.level().dimension());
        if (data != null && data.paused && e != data.timeManipulator && !data.whitelist.contains(e.getUUID())) event.setCanceled(true);
    }

    public void setTimeManipulator(LivingEntity entity) {
        timeManipulator = entity;
    }

    public void addAbilityTick(int ticks, AbilityType type) {
        if (type == AbilityType.PAUSE) pauseTicks += ticks;
        else bulletTicks += ticks;
        Out.line("time", type + " for " + ticks + " ticks by " + timeManipulator.getName().getString());
    }

    /** Virtual ticks per second (20 is normal speed). */
    public void setVirtualTickrate(float tickrate) {
        virtualTickrate = tickrate;
    }

    /** The client reads the same data (see DATA), so there is nothing to send. */
    public void sync(Level level) {}

    public float getTimeScale() {
        return virtualTickrate / 20f;
    }

    public void pauseTime(boolean pause) {
        paused = pause;
    }

    public boolean isTimePaused() {
        return paused;
    }

    public void addToWhitelist(Entity entity) {
        whitelist.add(entity.getUUID());
    }

    public void removeFromWhitelist(Entity entity) {
        whitelist.remove(entity.getUUID());
    }
}
