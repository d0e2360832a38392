// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: net.minecraft.world.level.Level (the entities of a level; sounds and explosions print)
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.main.Out;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Keeps the level's entities by id and prints sounds and explosions instead of sending them to
 * players.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final DamageSources damageSources = new DamageSources(registryAccess);
    /** The level's entities by id, in the order they were added. */
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    /** Stand-in constructor. */
    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public boolean isClientSide() { return isClientSide; }
    public long getGameTime() { return gameTime; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DamageSources damageSources() { return damageSources; }
    public MinecraftServer getServer() { return null; }
    /** The one dimension here. */
    public ResourceKey<Level> dimension() { return OVERWORLD; }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Entities of the class whose bounding box meets {@code box} (every one for a null box). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!e.isRemoved() && type.isInstance(e) && (box == null || e.getBoundingBox().intersects(box)) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** Posts {@link EntityJoinLevelEvent}; unless cancelled the entity joins the level. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Prints only the sound id; position, volume and pitch go unused.
        Out.line("sound", sound.getLocation().toString());
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, sound.value(), source, volume, pitch);
    }

    /** Prints the explosion; living entities (not the source) within twice the radius take the game's explosion damage. Breaks no blocks: there are none. */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Out.line("explosion", String.format(Locale.ROOT, "%.2f %.2f %.2f %s", x, y, z, radius));
        double r = radius * 2.0;
        if (r <= 0) return;
        AABB box = new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, box, e -> e != source)) {
            double impact = 1.0 - Math.sqrt(Math.pow(e.getX() - x, 2) + Math.pow(e.getY() - y, 2) + Math.pow(e.getZ() - z, 2)) / r;
            // Full exposure and no knockback here, unlike Minecraft, which scales impact by the
            // blast's line of sight and pushes entities; radius 2 gives r 4, so an entity 2 away
            // has impact 0.5 and takes 0.375 × 28 + 1 = 11.5.
            if (impact > 0) e.hurt(damageSources.explosion(source, source), (float) ((impact * impact + impact) / 2.0 * 7.0 * r + 1.0));
        }
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
