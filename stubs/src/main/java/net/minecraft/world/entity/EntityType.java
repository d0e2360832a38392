// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: net.minecraft.world.entity.EntityType (the vanilla types the mod and the launcher use)
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.level.Level;

/**
 * Registers only the few vanilla types the stub needs, each with its factory and size; the Builder
 * ignores the MobCategory and has none of the other vanilla settings that Minecraft's builder
 * keeps.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ThrownExperienceBottle> EXPERIENCE_BOTTLE = register("experience_bottle", Builder.<ThrownExperienceBottle>of(ThrownExperienceBottle::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final float width, height;
    /** Stand-in for the type's default attributes: extra attributes and base values (EntityAttributeModificationEvent adds here). */
    public final Map<Holder<Attribute>, Double> attributes = new LinkedHashMap<>();

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", id), builder.build(id));
    }

    /** A new entity of this type in the level (not yet added); null for players. */
    public T create(Level level) { return factory.create(this, level); }

    /** As in Minecraft: the base class an EntityType tests against is Entity. */
    public Class<? extends Entity> getBaseClass() { return Entity.class; }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    @Override public String toString() { return "entity." + BuiltInRegistries.ENTITY_TYPE.getKey(this); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory, width, height); }
    }
}
